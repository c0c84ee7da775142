/*
 * Marks a field as a table column for ApmDatabase's schema builder, which reads the name,
 * nullability, primary-key and autoincrement flags by reflection; autoincrement only takes effect
 * on a primary key.
 */
package apm.cache.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DbColumn {
    /**
     * @return 字段的名字
     */
    String name();

    /**
     * @return 该字段是否能设置为空值
     */
    boolean nullable() default false;

    /**
     * @return 是否是主键标识
     */
    boolean isPrimaryKey() default false;

    /**
     * @return 是否开启自增长
     */
    boolean autoIncrement() default false;
}
