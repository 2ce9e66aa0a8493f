package de.solnotor.bpc.module.demo;

/**
 * @see HelloService
 */
public class HelloServiceImpl implements HelloService
{
	@Override
	public String say()
	{
		return "Hello!";
	}

	@Override
	public String sayLoud( String what ) throws InvalidSayLoudException
	{
		// "just_a_demo" is rejected; "solnotor" becomes "SOLNOTOR". A null 'what' fails here.
		if ( what.contains("demo") )
			throw new InvalidSayLoudException( what );
		return what.toUpperCase();
	}
}
