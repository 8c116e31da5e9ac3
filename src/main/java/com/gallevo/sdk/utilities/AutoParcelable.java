/*
 * Serializes subclasses to a Parcel by reflection: writeToParcel writes the concrete class name,
 * then every public non-static non-final field in name order, and CREATOR reads that name back,
 * builds the class through its no-argument constructor and lets hydrate read the fields in the
 * same order. Only String, int, long, boolean, double, float and enum fields are carried; fields
 * of other types are skipped on both sides, so the two loops must stay in step.
 */
package com.gallevo.sdk.utilities;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

public abstract class AutoParcelable implements Parcelable {

  /**
   * Returns null when the named class cannot be loaded or instantiated; the failure is only
   * logged.
   */
  public static final Creator<AutoParcelable> CREATOR = new Creator<AutoParcelable>() {

    @Override
    public AutoParcelable createFromParcel(Parcel in) {
      AutoParcelable result = null;
      try {
        // Reads the name that writeToParcel puts first; newInstance needs an accessible
        // no-argument constructor.
        Class<?> type = Class.forName(in.readString());
        result = (AutoParcelable) type.newInstance();
        AutoParcelable.hydrate(result, in);
      } catch (ClassNotFoundException e) {
        SdkLogger.debug("GallevoParcelable$1", "createFromParcel", e.toString());
      } catch (InstantiationException e) {
        SdkLogger.debug("GallevoParcelable$1", "createFromParcel", e.toString());
      } catch (IllegalAccessException e) {
        SdkLogger.debug("GallevoParcelable$1", "createFromParcel", e.toString());
      }
      return result;
    }

    @Override
    public AutoParcelable[] newArray(int size) {
      return new AutoParcelable[size];
    }
  };

  /**
   * Sorting by name gives reading and writing one shared field order, since getFields returns
   * fields in no set order.
   */
  private static Comparator<Field> compareMemberByName = new FieldNameComparator();

  protected static void hydrate(AutoParcelable result, Parcel in) {
    try {
      Field[] memberFields = result.getClass().getFields();
      Arrays.sort(memberFields, compareMemberByName);
      for (Field field : memberFields) {
        int modifiers = field.getModifiers();
        if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
          continue;
        }
        if (String.class.isAssignableFrom(field.getType())) {
          field.set(result, in.readString());
        } else if (field.getType() == int.class) {
          field.set(result, in.readInt());
        } else if (field.getType() == long.class) {
          field.set(result, in.readLong());
        } else if (field.getType() == boolean.class) {
          // Booleans travel as one byte; only 1 reads back as true, any other byte as false.
          byte value = in.readByte();
          field.set(result, value == 1);
        } else if (field.getType() == double.class) {
          field.set(result, in.readDouble());
        } else if (field.getType() == float.class) {
          field.set(result, in.readFloat());
        } else if (field.getType().isEnum()) {
          String enumName = in.readString();
          field.set(result, enumName == null ? null : Enum.valueOf(
              (Class<? extends Enum>) field.getType(), enumName));
        }
      }
    } catch (IllegalAccessException e) {
      SdkLogger.debug("GallevoParcelable", "hydrate", e.toString());
    }
  }


  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Example: fields String name and int age go out as class name, age, then name, since sorting
    // puts age first.
    out.writeString(getClass().getName());
    Field[] fields = getClass().getFields();
    Arrays.sort(fields, compareMemberByName);
    try {
      for (Field field : fields) {
        int modifiers = field.getModifiers();
        if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
          continue;
        }
        if (String.class.isAssignableFrom(field.getType())) {
          out.writeString((String) field.get(this));
        } else if (field.getType() == int.class) {
          out.writeInt(field.getInt(this));
        } else if (field.getType() == long.class) {
          out.writeLong(field.getLong(this));
        } else if (field.getType() == boolean.class) {
          out.writeByte((byte) (field.getBoolean(this) ? 1 : 0));
        } else if (field.getType() == double.class) {
          out.writeDouble(field.getDouble(this));
        } else if (field.getType() == float.class) {
          out.writeFloat(field.getFloat(this));
        } else if (field.getType().isEnum()) {
          Enum f = (Enum) field.get(this);
          out.writeString(f == null ? null : f.name());
        }
      }
    } catch (IllegalAccessException e) {
      SdkLogger.debug("GallevoParcelable", "writeToParcel", e.toString());
    }
  }

  /**
   * Orders fields by String.compareTo of their names, which is case-sensitive, so upper-case names
   * sort before lower-case ones.
   */
  private static class FieldNameComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
      Field f1 = (Field) o1;
      Field f2 = (Field) o2;
      return f1.getName().compareTo(f2.getName());
    }
  }
}
