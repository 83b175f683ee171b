package pl.gov.tornetix.model;

public class Camera {

	private String name;
	private String description;
	private String video; // URL of the camera's still image
	private String direction; // "from" or "to"

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getVideo()
	{
		return video;
	}

	public String getDirection()
	{
		return direction;
	}
}
