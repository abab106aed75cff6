package app.animation;

import android.util.Property;
import android.view.ViewGroup;

import com.calmenia.mbc_collection.R;

/**
 * Fades every child of a ViewGroup together while the group's own alpha stays unchanged.
 */
public final class ChildrenAlphaProperty extends Property<ViewGroup, Float> {

  public static final ChildrenAlphaProperty instance = new ChildrenAlphaProperty();
  @Override
  public Float get(ViewGroup object) {
    // A ViewGroup has no children-alpha field, so the value lives in a view tag. With no tag set
    // it reads as 1, fully opaque.
    Float i = (Float) object.getTag(R.id.mtrl_internal_children_alpha_tag);
    return i == null ? 1f : i;
  }

  @Override
  public void set(ViewGroup object, Float value) {
    object.setTag(R.id.mtrl_internal_children_alpha_tag, value);
    int children = object.getChildCount();
    for (int i = 0; i < children; i++) {
      // Only the current children are updated. Views added later keep their own alpha.
      object.getChildAt(i).setAlpha(value);
    }
  }

  public ChildrenAlphaProperty() {
    super(Float.class, "childrenAlpha");
  }
}
