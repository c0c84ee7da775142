/*
 * Names the SQLite table for a class in ApmDatabase.TABLES; runtime retention lets the schema
 * builder read it, and unannotated classes are skipped.
 */
package apm.cache.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DbTable {
    /**
     * @return 数据表的名字
     */
    String name();
}
