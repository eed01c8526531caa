// Stand-in for the host's tokenizer of id values.
package com.inet.search.tokenizers;

/**
 * Marks a tag whose values are ids, compared by their string form.
 */
public class GuidTokenizer {
}
