/*
 * Turns input for the category search tag into a condition on the "categoryname" entry field and
 * builds sorted suggestion lists from the category values the search engine holds.
 * createSearchExpression lowercases the input and keeps the operator as given.
 * createDisplayValuesIterator reads the values for CalendarSearch.CATEGORY_ID_TAG, keeps those
 * that start with the input regardless of case, and drops case-only duplicates.
 * getCategorySuggestions copies that same iterator into a list.
 */
package com.inet.calendar.storage;

import com.inet.calendar.CalendarServerPlugin;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * {@link ConditionTokenMatcher} for the {@code category} tag. The categories are matched
 * verbatim in lower case.
 */
public class CategoryTokenMatcher implements ConditionTokenMatcher<CalenderEventId> {

  /**
   * Used only by createDisplayValuesIterator, as the source of category values.
   */
  private final IndexSearchEngine<CalenderEventId> searchEngine;

  /**
   * @param searchEngine search engine providing the category values for suggestions
   */
  public CategoryTokenMatcher(@Nonnull IndexSearchEngine<CalenderEventId> searchEngine) {
    this.searchEngine = searchEngine;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getTag() {
    return "category";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getDisplayName() {
    return CalendarServerPlugin.SERVER_MSG.getMsg("calendar.search.field.category");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getPriority() {
    return 4;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isSuggestedTag() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isUsedForFreeSearch() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull SearchExpression createSearchExpression(@Nonnull String value,
                                                       @Nonnull SearchCondition.SearchTermOperator operator,
                                                       boolean isQuoted,
                                                       boolean isGeneric) {
    // Only the value and operator are used; the quoted and generic flags do not change the
    // condition.
    return new SearchCondition("categoryname", operator, value.toLowerCase());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull Iterator<String> createDisplayValuesIterator(String value, Predicate<CalenderEventId> filter) {
    // The engine gets an empty string instead of the user input, so the prefix filtering by the
    // input happens in the loop below.
    Iterator<String> iterator = searchEngine.createDisplayValuesIterator(
      CalendarSearch.CATEGORY_ID_TAG, "", filter);

    // A null input becomes the empty string, and every value starts with it, so all categories
    // pass the prefix test.
    String searchInput = value != null ? value.toLowerCase() : "";

    List<String> returnValues = new ArrayList<>();
    Set<String> duplicateCheck = new HashSet<>();

    while (iterator.hasNext()) {
      String val = iterator.next();
      // The add runs only after the prefix check passes, and it returns false for a lowercase form
      // already seen. For the sequence "Work", "work", only "Work" is kept, so the first spelling
      // wins.
      if (val != null && val.toLowerCase().startsWith(searchInput)
          && duplicateCheck.add(val.toLowerCase())) {
        returnValues.add(val);
      }
    }

    // The order ignores case, so "apple", "Banana", "cherry" stay in that order instead of putting
    // uppercase letters first.
    returnValues.sort(String.CASE_INSENSITIVE_ORDER);

    return returnValues.iterator();
  }

  /**
   * @param searchInput the search input
   * @param filter ids to filter for
   * @return all categories that matches the search input
   */
  public @Nonnull List<String> getCategorySuggestions(@Nonnull String searchInput,
                                                     @Nonnull Predicate<CalenderEventId> filter) {
    // Goes through createDisplayValuesIterator so suggestions get the same prefix filter,
    // duplicate removal and sorting.
    Iterator<String> iterator = createDisplayValuesIterator(searchInput, filter);
    List<String> returnValues = new ArrayList<>();

    while (iterator.hasNext()) {
      returnValues.add(iterator.next());
    }

    return returnValues;
  }

}
