/*
 * Moshi JSON adapter for AnrOrLag, whose methodStack is required while methodTimeCostStack and
 * systemDumpAnrTrace may be null or absent. fromJson records in a bit mask whether
 * systemDumpAnrTrace appeared. If it did, the three-argument constructor is called directly. If
 * not, a reflective constructor that takes the mask and a marker argument is looked up once,
 * cached in constructorRef, and used so that AnrOrLag supplies its own value for that field. Any
 * failure inside fromJson is rethrown unchanged through sneakyThrow.
 */
package com.galleza.common.apm.apmcore.baseplugins.crash;

import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.internal.Util;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Objects;

import kotlin.collections.EmptySet;

public final class AnrOrLagJsonAdapter extends JsonAdapter<AnrOrLag> {
  public final JsonReader.Options options;

  public final JsonAdapter<String> stringAdapter;

  /**
   * Obtained for the same String type as stringAdapter; fromJson does not check its results for
   * null.
   */
  public final JsonAdapter<String> nullableStringAdapter;

  /**
   * Cached on first use. volatile makes a stored constructor visible to other threads, and two
   * threads racing here at worst look it up twice.
   */
  public volatile Constructor<AnrOrLag> constructorRef;

  public AnrOrLagJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    JsonReader.Options of = JsonReader.Options.of("methodStack", "methodTimeCostStack",
        "systemDumpAnrTrace");
    Intrinsics.checkNotNullExpressionValue(of,
        "of(\"methodStack\",\n      …k\", \"systemDumpAnrTrace\")");
    this.options = of;
    JsonAdapter<String> adapter = moshi.adapter(String.class, EmptySet.INSTANCE, "methodStack");
    Intrinsics.checkNotNullExpressionValue(adapter,
        "moshi.adapter(String::cl…t(),\n      \"methodStack\")");
    this.stringAdapter = adapter;
    JsonAdapter<String> nullableAdapter = moshi.adapter(String.class, EmptySet.INSTANCE, "methodTimeCostStack");
    Intrinsics.checkNotNullExpressionValue(nullableAdapter,
        "moshi.adapter(String::cl…), \"methodTimeCostStack\")");
    this.nullableStringAdapter = nullableAdapter;
  }

  @Override
  public AnrOrLag fromJson(JsonReader reader) {
    try {
      String methodStack = null;
      String systemDumpAnrTrace = null;
      String methodTimeCostStack = null;
      Intrinsics.checkNotNullParameter(reader, "reader");
      reader.beginObject();
      // All bits start set; only bit 2 (value 4), which stands for systemDumpAnrTrace, is ever
      // cleared.
      int mask = -1;

      while (reader.hasNext()) {
        switch (reader.selectName(options)) {
          case -1:
          reader.skipName();
          reader.skipValue();
          break;
          case 0:
          methodStack = stringAdapter.fromJson(reader);
          if (methodStack == null) {
            JsonDataException exception = Util.unexpectedNull("methodStack", "methodStack", reader);
            Intrinsics.checkNotNullExpressionValue(exception,
                "unexpectedNull(\"methodSt…\", \"methodStack\", reader)");
            throw exception;
          }
          break;
          case 1:
          methodTimeCostStack = nullableStringAdapter.fromJson(reader);
          break;
          case 2:
          systemDumpAnrTrace = nullableStringAdapter.fromJson(reader);
          // Clearing bit 2 turns -1 into -5 (-1 & ~4), recording that systemDumpAnrTrace was
          // present even when its value is null.
          mask &= -5;
          break;
        }
      }

      reader.endObject();
      // -5 means systemDumpAnrTrace was seen, so every constructor argument is known. For example,
      // {"methodStack":"a","systemDumpAnrTrace":null} gives AnrOrLag("a", null, null) through the
      // plain constructor.
      if (mask == -5) {
        if (methodStack == null) {
          JsonDataException exception = Util.missingProperty("methodStack", "methodStack", reader);
          Intrinsics.checkNotNullExpressionValue(exception,
              "missingProperty(\"methodS…k\",\n              reader)");
          throw exception;
        } else {
          return new AnrOrLag(methodStack, methodTimeCostStack, systemDumpAnrTrace);
        }
      } else {
        Constructor<AnrOrLag> localConstructor = this.constructorRef;
        if (localConstructor == null) {
          // The extra int carries the mask, and the last parameter has the type of
          // Util.DEFAULT_CONSTRUCTOR_MARKER. With bit 2 still set, Kotlin's default-argument
          // constructor uses its default for the third parameter instead of the null passed in.
          localConstructor = AnrOrLag.class.getDeclaredConstructor(String.class, String.class,
              String.class, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER);
          this.constructorRef = localConstructor;
          Intrinsics.checkNotNullExpressionValue(localConstructor,
              "AnrOrLag::class.java.get…his.constructorRef = it }");
        }
        Object[] args = new Object[]{methodStack, methodTimeCostStack, systemDumpAnrTrace,
            mask, null};
        // The constructor is looked up before methodStack is checked, so a missing methodStack
        // still triggers the reflective lookup on first use.
        if (methodStack == null) {
          JsonDataException exception = Util.missingProperty("methodStack", "methodStack", reader);
          Intrinsics.checkNotNullExpressionValue(exception,
              "missingProperty(\"methodS…\", \"methodStack\", reader)");
          throw exception;
        } else {
          AnrOrLag instance = localConstructor.newInstance(args);
          Intrinsics.checkNotNullExpressionValue(instance,
              "localConstructor.newInst…torMarker */ null\n      )");
          return instance;
        }
      }
    } catch (Throwable thrown) {
      // Reflection errors, JsonDataException and IOException all leave fromJson as thrown, so the
      // method needs no throws clause. An exception raised inside the constructor arrives wrapped
      // in InvocationTargetException.
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public void toJson(JsonWriter writer, AnrOrLag value) throws IOException {
    Intrinsics.checkNotNullParameter(writer, "writer");
    Objects.requireNonNull(value, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    writer.beginObject();
    writer.name("methodStack");
    stringAdapter.toJson(writer, value.getMethodStack());
    writer.name("methodTimeCostStack");
    nullableStringAdapter.toJson(writer, value.getMethodTimeCostStack());
    writer.name("systemDumpAnrTrace");
    nullableStringAdapter.toJson(writer, value.getSystemDumpAnrTrace());
    writer.endObject();
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder(38);
    stringBuilder.append("GeneratedJsonAdapter(AnrOrLag)");
    String result = stringBuilder.toString();
    Intrinsics.checkNotNullExpressionValue(result, "StringBuilder(capacity).…builderAction).toString()");
    return result;
  }

  // Rethrows checked reflection and I/O exceptions unchanged without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
