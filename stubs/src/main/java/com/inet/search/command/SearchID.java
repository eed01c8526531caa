// Stand-in for the host's id of a repeated search.
package com.inet.search.command;

/**
 * Names a search that is repeated, e.g. by paging.
 */
public record SearchID( String id ) {
}
