/*
 * Resolves the two XPath prefixes used in CalDAV response queries, "D" for DAV: and "C" for the
 * CalDAV namespace, in both directions, so expressions such as "//D:multistatus/D:response" match
 * namespace-aware DOM nodes.
 */
package com.inet.calendar.provider.caldav;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;

/**
 * XPath namespace context for CalDAV/WebDAV XML responses.
 */
final class CalDavNamespaceContext implements NamespaceContext
{

  @Override
  public String getNamespaceURI( String prefix )
  {
    if( "C".equals( prefix ) )
      return "urn:ietf:params:xml:ns:caldav";
    if( "D".equals( prefix ) )
      return "DAV:";
    // Any other prefix, null included, maps to the empty string, which XPath treats as no
    // namespace.
    return "";
  }

  @Override
  public String getPrefix( String namespaceURI )
  {
    if( "urn:ietf:params:xml:ns:caldav".equals( namespaceURI ) )
      return "C";
    if( "DAV:".equals( namespaceURI ) )
      return "D";
    // An unmapped URI has no prefix, so null is returned.
    return null;
  }

  @Override
  public Iterator<String> getPrefixes( String namespaceURI )
  {
    List<String> prefixes = new ArrayList<>();
    if( "urn:ietf:params:xml:ns:caldav".equals( namespaceURI ) )
      prefixes.add( "C" );
    if( "DAV:".equals( namespaceURI ) )
      prefixes.add( "D" );
    return prefixes.iterator();
  }
}
