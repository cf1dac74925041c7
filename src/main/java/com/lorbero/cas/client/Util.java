/*
 * Static helpers for a CAS client: fetching a URL body as text with a guessed charset, validating
 * a service ticket and returning the user's attributes, and building or trimming the service URL.
 * Class initialization may first replace the default HttpsURLConnection socket factory, which
 * later HTTPS fetches through retrieve then use.
 */
package com.lorbero.cas.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.servlet.http.HttpServletRequest;

public class Util
{
    /**
     * Runs once, on first use of the class; a trust store named by the system property leaves the
     * JVM defaults in place.
     */
    static
    {
    	// disable ssl certificate validation
		
	    if ( System.getProperty( "javax.net.ssl.trustStore" ) == null )
		{
			
			TrustManager[] trustAllCerts = new TrustManager[] { new TrustAllManager() };
			
			try
			{
		        final SSLContext sc = SSLContext.getInstance("SSL");
		        sc.init(null, trustAllCerts, new java.security.SecureRandom());
		        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			}
			catch( Exception e )
			{
				// Thrown from a static initializer, this fails class initialization, so later uses
				// of Util also fail.
				throw new RuntimeException( "Disable certificate validation failed.", e );
			}
		}
    }	

	/**
	 * Reads the whole body into memory and decodes it with detectCharset's choice; any failure,
	 * from a malformed URL to an I/O error, returns null.
	 */
	public static String retrieve( String url ) 
	{
		try
		{
			URL u = new URL(url);
	        URLConnection conn = u.openConnection();
	        conn.setRequestProperty("Connection", "close");        
	        
	        ByteArrayOutputStream bos = new ByteArrayOutputStream( 8 * 1024 );
	        InputStream is = conn.getInputStream();
	        
	        byte[] buf = new byte[8 * 1024];
	        int size;
	        while ( ( size = is.read( buf ) ) > 0 )
	        {
	        	bos.write( buf, 0, size );
	        }
	        is.close();
	        
	        byte[] data = bos.toByteArray();
	        String encoding = detectCharset( data );
	        
	        return new String( data, encoding );
		}
		catch( Exception e )
		{
			return null;
		}
	}
	
	/**
	 * Tried in order and the first match wins, so pure ASCII data already passes as UTF8.
	 */
	private static String[] encodings = 
			new String[]{ 	"UTF8",
							"GBK", 
							"big5", 
							"euc-jp", 
							"euc-kr", 
							"GB18030", 
							"UTF-16LE",
							"UTF-16BE" };
	
	/**
	 * Names the runtime does not support throw and are skipped; when none round-trips the result
	 * is UTF8.
	 */
	private static String detectCharset( byte[] data ) 
	{
		String encoding;
		
		for ( int i = 0; i < encodings.length; i++ )
		{
			encoding = encodings[i];
			
			try 
			{
				// the charset fits if decoding and re-encoding gives the same bytes
				byte[] converted = new String( data, encoding ).getBytes( encoding );
				if ( equalBytes( data, converted ) )
				{
					return encoding;
				}				
			}
			catch( Exception e ) {}
		}
		
		return "UTF8";
	}
	
	/**
	 * Two nulls or one shared array are equal, one null alone is not, otherwise length and each
	 * byte must match.
	 */
	private static boolean equalBytes( byte[] a, byte[] b )
	{
		if ( a == b ) return true;
		
		if ( ( a == null && b != null ) || ( a != null && b == null )  ) return false;
		
		if ( a.length != b.length ) return false;
		
		for ( int i = 0; i < a.length; i++ )
		{
			if ( a[i] != b[i] ) return false;
		}
		
		return true;
	}
	
	/**
	 * Only the ends of the whole string are trimmed, so "a, b" adds "a" and " b", and a blank s
	 * adds one empty string.
	 */
	public static void splitToSet( String s, Set set )
	{
		if ( s != null )
		{
			s = s.trim();
			String[] ss = s.split( "," );
			for ( int i = 0; i < ss.length; i++ )
			{
				set.add( ss[i] );
			}
		}
	}
	
	public static String getMaskIpv4Addr( String addr )
	{
		int i = addr.lastIndexOf( "." );
		
		if ( i > 0 )
		{			
			return addr.substring( 0, i ) + ".*";
		}
		else
		{
			return addr;
		}
	}
	
	/**
	 * An empty set matches anything; otherwise a null ss gives false.
	 */
	public static boolean containsAny( Set set, String[] ss )
	{
		if ( set.isEmpty() )
		{
			return true;
		}
		else
		{
			for ( int i = 0; ss != null && i < ss.length; i++ )
			{
				if ( set.contains( ss[i] ) )
				{
					return true;
				}
			}
			
			return false;
		}
	}

	/**
	 * Ask CAS to verify the service ticket and, if valid, download user 
	 * attributes if any.
	 */	
	public static UserAttributes getAuthenticatedUserAttributes( HttpServletRequest request, 
																 String casValidate,
																 String allowedProxyChains,
																 String service, 
																 String serviceTicket )
	{
		// Failed validation, a rejected proxy and missing attributes all end in null, since the
		// catch below also takes the RuntimeExceptions thrown here.
		try
		{		      
			ProxyTicketValidator pv = new ProxyTicketValidator();           	
			
			pv.setCasValidateUrl( casValidate );
			
			pv.setServiceTicket( serviceTicket );

			pv.setService( service );
			
			pv.validate();
			
			if ( pv.isAuthenticationSuccesful() )
			{
				// Proxied tickets pass only when allowedProxyChains equals the first proxy
				// exactly.
				if ( pv.getProxyList().size() != 0 )
				{
					if ( allowedProxyChains == null )
					{
						throw new RuntimeException( "this page does not accept proxied tickets" );
					}
					else if ( !allowedProxyChains.equals( pv.getProxyList().get(0) ) ) 
					{
						throw new RuntimeException( "unauthorized top-level proxy: '" + pv.getProxyList().get(0) + "'" );
					}
				}
				
				UserAttributes userAttributes = pv.getUserAttributes();				
				if ( userAttributes != null )
				{
					return userAttributes;
				}
				else
				{
					throw new RuntimeException( "Unexpected CAS authentication error" );
				}
			}
			else
			{
				return null;
			}
		}
		catch( Exception e )
		{
			return null;
		}
	}
	
	public static String getService( HttpServletRequest request, String serverName )
	{
		return getService( request, serverName, null );
	}

	private static boolean hasScheme( String service )
	{
		if ( service == null )
		{
			return false;
		}
		else
		{
			int i = service.indexOf( ':' );
			if ( i >= 0 && i < 8 ) return true; // 8 = "https://".length
			return false;
		}
	}
	
	/**
	 * Removes every name=value pair, then trims a trailing ? or &, e.g. p?a=1&ticket=X with name
	 * ticket becomes p?a=1.
	 */
	public static String removeUrlParameter( String url, String name )
	{
		String url2 = removeParameter( url, name, 0 );
		
		// count trailing '?' and '&' characters
		int count = 0;
		int i = url2.length() - 1;
		char c;
		while ( ( c = url2.charAt( i ) ) == '?' || c == '&' ) 
		{
			count++;
			if ( --i <= 0 )
				break;
		}
		
		if ( count > 0 )
		{
			return url2.substring(0, url2.length() - count );
		}
		else
		{
			return url2;
		}
	}
	
	/**
	 * After a cut the scan resumes at the same index, where the following text now starts; other
	 * matches skip past name, e.g. p?ticket=X&b=2 becomes p?b=2.
	 */
	private static String removeParameter( String url, String name, int start )
	{
		String retval = url;
		int i = start;
		
		while( ( i = retval.indexOf( name, i ) ) > 0 )
		{
			char c = retval.charAt( i - 1 );
			
			if ( c == '?' || c == '&' )
			{
				int j = i + name.length();
				
				if ( retval.length() > j 
						&& retval.charAt( j ) == '=' )
				{
					int k = retval.indexOf( '&', j );
					if ( k > j )
					{
						retval = retval.substring(0, i ) + retval.substring( k + 1 );
					}
					else
					{
						// The last pair has no & after it, so the value and its leading separator
						// are dropped.
						retval = retval.substring( 0, i - 1 );
					}
				}
				else
				{
					i = i + name.length();
				}
			}
			else
			{
				i = i + name.length();
			}
		}
		
		return retval;
	}

	/**
	 * The fallback uses the platform default encoding and runs only if UTF8 is unsupported.
	 */
	public static String encodeUrl( String url )
	{
		try
		{
			return java.net.URLEncoder.encode( url, "UTF8" );
		}
		catch ( UnsupportedEncodingException e )
		{
			return java.net.URLEncoder.encode( url );
		}
	}

	/**
	 * Otherwise the URL is rebuilt from the request's scheme, host and path.
	 */
	public static String getService( HttpServletRequest request, String serverName, String serviceUrl )
	{
		if ( hasScheme( serviceUrl ) )
		{
			return serviceUrl;
		}
		else
		{
			StringBuffer buff = new StringBuffer();

			if ( request.isSecure() )
			{
				buff.append( "https://" );
			}
			else
			{
				buff.append( "http://" );
			}

			if ( serverName == null )
			{
				// Default ports, 443 over HTTPS or 80 over HTTP, are left out.
				int port = request.getServerPort();
				if ( ( request.isSecure() && port == 443 ) 
						|| ( !request.isSecure() && port == 80 ) )
					serverName = request.getServerName();
				else
					serverName = request.getServerName() + ":" + port;
			}
			else if ( hasScheme( serverName ) )
			{
				// A serverName with its own scheme replaces the prefix built above.
				buff.setLength( 0 );
			}

			buff.append( serverName );

			if ( serviceUrl != null )
			{
				// Absolute URL path
				if ( serviceUrl.startsWith( "/" ) )
				{
					buff.append( serviceUrl );
				}
				else
				{
					// Relative URL path, construct from existing URL path
					String current = request.getRequestURI();
					// Resolves against the request's directory, e.g. /app/pages/a.jsp with b.jsp
					// gives /app/pages/b.jsp.
					int index = current.lastIndexOf( "/" );
					buff.append( current.substring( 0, index + 1 ) );
					buff.append( serviceUrl );
				}
			}
			else
			{
				buff.append( request.getRequestURI() );
				String query = request.getQueryString();
				if ( query != null )
				{
					buff.append( "?" ).append( query );
				}
			}

			return buff.toString();
		}
	}

}
