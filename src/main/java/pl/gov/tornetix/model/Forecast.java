/*
 * Pairs a checkpoint id with its list of ForecastDetails. It has a no-argument constructor and
 * setters so it can be filled one field at a time.
 */
package pl.gov.tornetix.model;

import java.util.List;

public class Forecast {

	private String checkpoint_id;
	private List<ForecastDetails> forecast;
	
	public Forecast()
	{
		
	}
	
	
	public String getCheckpointId() {
		return checkpoint_id;
	}

	public void setCheckpoint_id(String checkpoint_id) {
		this.checkpoint_id = checkpoint_id;
	}

	public List<ForecastDetails> getForecast() {
		return forecast;
	}

	public void setForecast(List<ForecastDetails> forecast) {
		this.forecast = forecast;
	}
	
	
}
