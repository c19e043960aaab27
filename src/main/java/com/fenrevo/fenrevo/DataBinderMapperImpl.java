/*
 * Resolves the two data-bound item layouts to their binding classes. getLayoutId turns a root
 * view's tag string into a layout resource id, and getDataBinder turns that id into a private
 * constant through INTERNAL_LAYOUT_ID_LOOKUP, checks the view's tag and builds the matching
 * binding. Layouts it does not know yield 0 or null, and collectDependencies returns the base
 * adapters mapper so those can be looked up there.
 */
package com.fenrevo.fenrevo;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.microsoft.clarity.Q4.F1;
import com.microsoft.clarity.Q4.J1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pe.treep.app.R;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local constants start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can
   * only mean an unknown layout.
   */
  private static final int LAYOUT_ITEMSUGERENCIA = 1;

  private static final int LAYOUT_ITEMTRANSPORTTYPESURVEYOPTION = 2;

  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_sugerencia, LAYOUT_ITEMSUGERENCIA);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_transport_type_survey_option, LAYOUT_ITEMTRANSPORTTYPESURVEYOPTION);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A layout id not in the table gives 0, fails the check below and falls through to return
    // null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ITEMSUGERENCIA: {
          if ("layout/item_sugerencia_0".equals(tag)) {
            return new F1(component, view);
          }
          throw new IllegalArgumentException("The tag for item_sugerencia is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMTRANSPORTTYPESURVEYOPTION: {
          if ("layout/item_transport_type_survey_option_0".equals(tag)) {
            return new J1(component, view);
          }
          throw new IllegalArgumentException("The tag for item_transport_type_survey_option is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Null or empty view arrays return null before the first element's tag is read.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // HashMap.get gives null for an unknown tag, which is mapped to 0 just as a null tag is.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Unknown ids give null from SparseArray.get; for example 4 returns "model" and 7 returns
    // null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  public abstract static class InnerBrLookup {
    /**
     * Keys 0 through 6, one per bindable name, are the only ids convertBrIdToString can resolve.
     */
    public static final SparseArray<String> sKeys = new SparseArray<String>(7);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "buttonText");
      sKeys.put(2, "defaultDistance");
      sKeys.put(3, "isOptionSelected");
      sKeys.put(4, "model");
      sKeys.put(5, "option");
      sKeys.put(6, "placeItemClick");
    }
  }

  public abstract static class InnerLayoutIdLookup {
    public static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/item_sugerencia_0", R.layout.item_sugerencia);
      sKeys.put("layout/item_transport_type_survey_option_0", R.layout.item_transport_type_survey_option);
    }
  }
}
