/*
 * Per-checkpoint details: the open lines in each direction, cameras and news items. The open-line
 * getters never return less than 1, so a stored 0 or a negative value reads as one line.
 */
package pl.gov.tornetix.model;

import java.util.ArrayList;
import java.util.List;

public class CheckpointDetails {
	
	private String id;
	private int open_lines_from;
	private int open_lines_to;
	private List<Camera> cameras;
	private List<News> news;

	
    public String getId() {
		return id;
	}
    
    public int getOpenLinesFrom() {
		return Math.max(open_lines_from, 1);
	}
    
    public int getOpenLinesTo() {
		return Math.max(open_lines_to, 1);
	}
    
    public List<News> getNews() {
		return news;
	}
    
    /**
     * Builds a new list of the cameras whose direction equals the argument; it is empty when none
     * match. The cameras list must be non-null.
     */
    public List<Camera> getCameras(final String direction)
    {
    	final List<Camera> result = new ArrayList<Camera>();
    	
    	for(final Camera c: cameras)
    	{
    		if (direction.equals(c.getDirection()))
    			result.add(c);
    	}
    	
    	return result;
    }
}
