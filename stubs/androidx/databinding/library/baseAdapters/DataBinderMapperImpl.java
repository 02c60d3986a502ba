/*
 * Stand-in for the data binding base-adapters mapper, which no reachable registry serves: it maps
 * no layouts and has no dependencies.
 */
package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
}
