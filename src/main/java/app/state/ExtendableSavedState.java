/*
 * Extends a View's saved state with a map of named Bundles and writes it to a Parcel in a fixed
 * order: the superclass state, the entry count, the key array, then the Bundle array. The reading
 * constructor reads that same order back and rebuilds the map by pairing keys and bundles by
 * index. CREATOR builds instances both with and without a class loader.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

/**
 * Provides the base implementation of Parcelable to extend {@link android.view.View}'s saved state.
 */
public final class ExtendableSavedState extends AbsSavedState {
  /**
   * The map's index order sets the order of the parallel key and Bundle arrays in the Parcel.
   */
  public final SimpleArrayMap<String, Bundle> states;

  /** Not usable: always throws. */
  public ExtendableSavedState() {
    super(AbsSavedState.EMPTY_STATE);
    throw null;
  }

  /**
   * Called from {@link #CREATOR}.
   */
  @SuppressWarnings("unchecked")
  public ExtendableSavedState(Parcel source, ClassLoader loader) {
    super(source, loader);
    // The count has to come first because both arrays are allocated at this size before being
    // filled from the Parcel.
    final int size = source.readInt();

    final String[] keys = new String[size];
    source.readStringArray(keys);

    final Bundle[] bundles = new Bundle[size];
    source.readTypedArray(bundles, Bundle.CREATOR);

    // Keys and bundles pair up by index; if a key appears twice, put keeps the later bundle.
    states = new SimpleArrayMap<>(size);
    for (int i = 0; i < size; i++) {
      states.put(keys[i], bundles[i]);
    }
  }

  /** Flatten this object in to a Parcel.  */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The order here must match the constructor's reads, or keys and bundles would be read out of
    // place.
    super.writeToParcel(out, flags);

    final int size = states.size();
    out.writeInt(size);

    final String[] keys = new String[size];
    final Bundle[] bundles = new Bundle[size];
    for (int i = 0; i < size; i++) {
      keys[i] = states.keyAt(i);
      bundles[i] = states.valueAt(i);
    }
    out.writeStringArray(keys);
    out.writeTypedArray(bundles, 0);
  }

  /** Override to use own ClassLoader.  */
  public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
    @Override
    public ExtendableSavedState createFromParcel(Parcel in) {
      return new ExtendableSavedState(in, null /* classLoader */);
    }

    @Override
    public ExtendableSavedState[] newArray(int size) {
      return new ExtendableSavedState[size];
    }

    @Override
    public ExtendableSavedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
      return new ExtendableSavedState(parcel, classLoader);
    }
  };

  @Override
  public String toString() {
    // The hex identity hash tells apart instances whose maps print the same.
    return "ExtendableSavedState{"
            + Integer.toHexString(System.identityHashCode(this))
            + " states="
            + states
            + "}";
  }
}
