package com.inet.calendar.provider;

import com.inet.plugin.DynamicExtension;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registry holding all available {@link CalendarProvider} extensions, indexed by provider type.
 */
public final class ProviderRegistry
{
  @Nonnull
  private static final ProviderRegistry instance = new ProviderRegistry();

  @Nonnull
  private static final DynamicExtension<CalendarProvider> providerExtension = new DynamicExtension<CalendarProvider>( CalendarProvider.class )
  {
    @Override
    public void valuesChanged( @Nonnull List<CalendarProvider> values )
    {
      super.valuesChanged( values );
      // The index is rebuilt whenever the extension set changes, so getProvider sees added or
      // removed providers.
      providersByType = indexByType( values );
    }
  };

  /**
   * This is initialised after providerExtension, which must already exist when the first index is
   * built.
   */
  private static Map<String, CalendarProvider> providersByType = indexByType( providerExtension.get() );

  @Nonnull
  public static ProviderRegistry getInstance()
  {
    return instance;
  }

  private ProviderRegistry()
  {
    super();
  }

  /**
   * @param providerType the provider type identifier
   * @return the provider with the given type, or {@code null} if not registered
   */
  @Nullable
  public CalendarProvider getProvider( @Nonnull String providerType )
  {
    return providersByType.get( providerType );
  }

  /**
   * @return all registered providers
   */
  @Nonnull
  public List<CalendarProvider> getProviders()
  {
    return providerExtension.get();
  }

  /**
   * @return the identifiers of all registered providers
   */
  @Nonnull
  public Set<String> getProviderTypes()
  {
    // A view of the current map only. A set returned earlier keeps showing the old providers after
    // a rebuild.
    return Collections.unmodifiableSet( providersByType.keySet() );
  }

  private static Map<String, CalendarProvider> indexByType( @Nonnull List<CalendarProvider> providers )
  {
    // toMap rejects duplicate keys, so two providers with the same type make indexing throw an
    // IllegalStateException.
    return providers.stream().collect( Collectors.toMap( CalendarProvider::getProviderType, p -> p ) );
  }
}
