package pl.gov.tornetix.model;

/**
 * The part of a crossing that the watch needs.
 */
public class CheckpointShortDef {

	private String id;
	private String name;
	private String country;

	public CheckpointShortDef(String id, String name, String country)
	{
		this.id = id;
		this.name = name;
		this.country = country;
	}
}
