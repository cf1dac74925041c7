package com.lorbero.cas.client;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Validates a service or proxy ticket at the CAS validate URL and reads
 * the CAS 2.0 answer: the user, its attributes and the proxy chain.
 */
public class ProxyTicketValidator
{
	private String casValidateUrl;

	private String serviceTicket;

	private String service;

	private boolean authenticationSuccesful = false;

	private List proxyList = new ArrayList();

	private UserAttributes userAttributes;

	public void setCasValidateUrl( String casValidateUrl )
	{
		this.casValidateUrl = casValidateUrl;
	}

	public void setServiceTicket( String serviceTicket )
	{
		this.serviceTicket = serviceTicket;
	}

	public void setService( String service )
	{
		this.service = service;
	}

	/**
	 * Asks CAS whether the ticket was issued for the service. The service is
	 * encoded as it is sent to the login page, so CAS compares the same string.
	 */
	public void validate() throws Exception
	{
		String answer = Util.retrieve( casValidateUrl + "?service=" + Util.encodeUrl( service )
										+ "&ticket=" + Util.encodeUrl( serviceTicket ) );
		if ( answer == null )
		{
			return;
		}

		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse( new InputSource( new StringReader( answer ) ) ).getDocumentElement();
		Node success = root.getElementsByTagName( "cas:authenticationSuccess" ).item( 0 );
		if ( success != null )
		{
			userAttributes = new UserAttributes();
			read( success );
			authenticationSuccesful = true;
		}
	}

	/**
	 * Adds every element below the node that holds text, under its name as written.
	 */
	private void read( Node node )
	{
		for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
		{
			if ( child.getNodeType() != Node.ELEMENT_NODE )
			{
				continue;
			}
			if ( ((Element)child).getElementsByTagName( "*" ).getLength() > 0 )
			{
				read( child );
				continue;
			}
			String text = child.getTextContent().trim();
			if ( text.length() > 0 )
			{
				userAttributes.addAttribute( child.getNodeName(), text );
				if ( "cas:proxy".equals( child.getNodeName() ) )
				{
					proxyList.add( text );
				}
			}
		}
	}

	public boolean isAuthenticationSuccesful()
	{
		return authenticationSuccesful;
	}

	public List getProxyList()
	{
		return proxyList;
	}

	public UserAttributes getUserAttributes()
	{
		return userAttributes;
	}
}
