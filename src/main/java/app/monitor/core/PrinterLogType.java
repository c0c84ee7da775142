package app.monitor.core;

import kotlin.jvm.internal.Intrinsics;

/**
 * Value type for log categories: equality and hash depend only on the tag, which must be non-null.
 */
public final class PrinterLogType {
    public final String name;

    public PrinterLogType(String tag) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        this.name = tag;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PrinterLogType)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, ((PrinterLogType) obj).name)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public String toString() {
        // Renders as PrinterLogType(tag=<name>).
        return "PrinterLogType(tag=" + this.name + ')';
    }
}
