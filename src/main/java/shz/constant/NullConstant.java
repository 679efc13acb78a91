/*
 * Holds shared sentinel values meaning "no value": a marker object, a marker class and the text
 * null. The constructor throws, so no instance is ever made.
 */
package shz.constant;

//表示空值的哨兵
public final class NullConstant {

    private NullConstant() {
        throw new IllegalStateException();
    }

    //无对应解析的对象
    public static final Object OBJECT = new Object();
    //无对应类型的Class(非IEnum)
    public static final Class<?> CLASS = NullConstant.class;
    //null的字符串形式
    public static final String STRING = "null";
}
