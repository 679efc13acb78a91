/*
 * Declaring name() lets enums satisfy it through Enum.name with no extra code.
 */
package shz.enums;

//带编码与值的枚举
public interface IEnum<C, V> {

    C getCode();

    V getValue();

    String name();
}
