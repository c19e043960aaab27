// Stand-in for the mapper the data-binding compiler generates for DataBindingUtil: it joins the
// app's com.fenrevo.fenrevo.DataBinderMapperImpl, found by its package name when a layout is bound.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper("com.fenrevo.fenrevo");
    }
}
