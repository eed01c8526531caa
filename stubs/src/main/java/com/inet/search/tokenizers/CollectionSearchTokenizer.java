// Stand-in for the host's tokenizer of collection values.
package com.inet.search.tokenizers;

/**
 * Marks a tag whose values are collections; each element counts as a value.
 */
public class CollectionSearchTokenizer {
}
