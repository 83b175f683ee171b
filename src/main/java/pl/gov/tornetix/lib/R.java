package pl.gov.tornetix.lib;

public final class R
{
	private R()
	{
		
	}
}
