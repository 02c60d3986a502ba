/*
 * Stand-in for the data binding runtime's mapper base class, which no reachable registry serves:
 * just enough for the app's generated DataBinderMapperImpl to compile and run.
 */
package androidx.databinding;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {

    /**
     * @return the mappers of the libraries that this one depends on; none by default
     */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
