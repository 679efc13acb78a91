package shz;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shz.enums.Sex;
import shz.msg.ClientFailureMsg;

/**
 * 正则助手 - 提供正则相关操作
 */
public final class RegexHelp {
    private RegexHelp() {
        throw new IllegalStateException();
    }

    /* S 常用正则表达式 */
    /** 单个char类型字符 */
    public static final String CHAR = "^[\\s\\S]$";
    /** boolean/Boolean */
    public static final String BOOLEAN = "^(?i:true|false)$";
    /** 无符号8位字节 */
    public static final String UNSIGNED_BYTE = "^(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)$";
    /**
     * 有符号8位字节
     * <p>
     * -128~127
     *
     */
    public static final String BYTE = "^(-(12[0-8]|1[01]\\d|[1-9]\\d?)|12[0-7]|1[01]\\d|[1-9]?\\d)$";
    /**
     * byte/Byte/short/Short/int/Integer<br>无符号整数(自然数)
     * <p>
     * 0~2147483647(2^31-1)
     *
     */
    public static final String UNSIGNED_DIGITAL = "^(0|[1-9]\\d{0,8}|1\\d{9}|20\\d{8}|21[0-3]\\d{7}|214[0-6]\\d{6}|2147[0-3]\\d{5}|21474[0-7]\\d{4}|214748[0-2]\\d{3}|2147483[0-5]\\d{2}|21474836[0-3]\\d|214748364[0-7])$";
    /**
     * byte/Byte/short/Short/int/Integer<br>有符号整数
     * <p>
     * -2147483648~2147483647
     *
     */
    public static final String DIGITAL = "^(0|-2147483648|-?([1-9]\\d{0,8}|1\\d{9}|20\\d{8}|21[0-3]\\d{7}|214[0-6]\\d{6}|2147[0-3]\\d{5}|21474[0-7]\\d{4}|214748[0-2]\\d{3}|2147483[0-5]\\d{2}|21474836[0-3]\\d|214748364[0-7]))$";
    /** 电话 */
    public static final String PHONE = "^(0\\d{2,3}-?)?[1-9]\\d{6,7}$";
    /** 中国手机 */
    public static final String CH_PHONE = "^1[3-9]\\d{9}$";
    /** 电子邮箱 */
    public static final String EMAIL = "^[\\w.+-]+@[A-Za-z\\d-]+(\\.[A-Za-z\\d-]+)+$";
    /** IP */
    public static final String IP = "^((25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)$";
    /** 域名 */
    public static final String DOMAIN = "^([A-Za-z\\d]([A-Za-z\\d-]{0,61}[A-Za-z\\d])?\\.)+[A-Za-z]{2,}$";
    /** URL */
    public static final String URL = "^(https?|ftp)://[^\\s/?#]+([/?#]\\S*)?$";
    /** HTML内容 */
    public static final String HTML = "^<([A-Za-z][\\w-]*)[^>]*>[\\s\\S]*</\\1>$|^<[A-Za-z][\\w-]*[^>]*/>$";
    /** 中国邮政编码 */
    public static final String CH_POSTAL_CODE = "^[0-8]\\d{5}$";
    /** QQ */
    public static final String QQ = "^[1-9]\\d{4,10}$";
    /** 中文姓名 */
    public static final String NAME_CH = "^[\\u4e00-\\u9fa5]{2,}$";
    /** 中文姓名(包含少数民族) */
    public static final String NAME_CH_MINORITY = "^[\\u4e00-\\u9fa5]{2,}$|^[\\u4e00-\\u9fa5]+(·[\\u4e00-\\u9fa5]+)+$";
    /** 英文人名 */
    public static final String NAME_EN = "^[A-Za-z]+([ .-]+[A-Za-z]+)*$";
    /** 登录名 */
    public static final String LOGIN_NAME = "^[A-Za-z]\\w{3,15}$";
    /** 密码 */
    public static final String PWD = "^(?=.*\\d)(?=.*[A-Za-z])[A-Za-z\\d]{6,20}$";
    /** 自然数编号 */
    public static final String NO = "^(0|[1-9]\\d*)$";
    /** 中文汉字至少包含一个 */
    public static final String MIDDLE_CH = "[\\u4e00-\\u9fa5]";
    /** 255长度以内字符 */
    public static final String CHAR_255 = "^[\\s\\S]{0,255}$";

    /* E 常用正则表达式 */

    /* S 正则各类操作内容 */

    /**
     * 寻找首个符合指定正则表达式的字符串的整组或指定组
     *
     * @param str   字符串
     * @param flags 标志
     * @param regex 正则
     * @param group 组号
     * @return 首个符合指定正则表达式的字符串
     */
    public static String find(String str, int flags, String regex, int group) {
        if (str == null || regex == null) return str;
        Matcher matcher = Pattern.compile(regex, flags).matcher(str);
        return matcher.find() ? matcher.group(group) : null;
    }

    /**
     * 寻找首个符合指定正则表达式的字符串的整组或指定组
     *
     * @param str   字符串
     * @param regex 正则
     * @return 首个符合指定正则表达式的字符串
     */
    public static String find(String str, String regex) {
        return find(str, 0, regex, 0);
    }

    /**
     * 寻找指定组合正则从前往后顺序寻找符合对应正则表达式的字符串的整组或指定组
     * <p>
     * 若regexes中有正则为null, 则该正则必然被跳过<br>
     * 只有find返回最终结果非null, error才有意义
     *
     * @param str     字符串
     * @param error   当组合中间正则匹配找不到符合的结果时, 是否返回null
     * @param flags   标志
     * @param regexes 正则
     * @return 寻找指定组合正则从前往后顺序寻找符合对应正则表达式的字符串的整组或指定组
     */
    public static String find(String str, boolean error, int flags, String... regexes) {
        if (str == null || regexes.length == 0) return str;
        String result = find(str, flags, regexes[0], 0);
        if (regexes.length == 1) return result;
        if (result == null) if (regexes[0] != null) return null;
        else result = str;
        for (int i = 1; i < regexes.length; i++) if (regexes[i] != null) {
            String f = find(result, flags, regexes[i], 0);
            if (f == null) return error ? null : result;
            else result = f;
        }
        return result;
    }

    /**
     * 寻找指定组合正则从前往后顺序寻找符合对应正则表达式的字符串的整组或指定组
     * <p>
     * 若regexes中有正则为null, 则该正则必然被跳过<br>
     * 只有find返回最终结果非null, error才有意义
     *
     * @param str     字符串
     * @param error   当组合中间正则匹配找不到符合的结果时, 是否返回null
     * @param regexes 正则
     * @return 寻找指定组合正则从前往后顺序寻找符合对应正则表达式的字符串的整组或指定组
     */
    public static String find(String str, boolean error, String... regexes) {
        return find(str, error, 0, regexes);
    }

    /**
     * 寻找指定组合正则从前往后顺序寻找符合对应正则表达式的字符串的整组或指定组
     * <p>
     * 若regexes中有正则为null, 则该正则必然被跳过<br>
     * 只有find返回最终结果非null, error才有意义
     *
     * @param str     字符串
     * @param regexes 正则
     * @return 寻找指定组合正则从前往后顺序寻找符合对应正则表达式的字符串的整组或指定组
     */
    public static String find(String str, String... regexes) {
        return find(str, true, 0, regexes);
    }

    /**
     * 获取地址的主机
     *
     * @param url 地址
     * @return 地址的主机
     */
    public static String getHost(String url) {
        return find(url, 0, "^(\\w+://)?([^/:?#]+)", 2);
    }

    /**
     * 当给定字符符合正则表达式时返回true,否则为false
     *
     * @param str   字符
     * @param regex 正则
     * @return 当给定字符符合正则表达式时返回true, 否则返回false
     */
    public static boolean isMatch(String str, String regex) {
        return str != null && regex != null && Pattern.compile(regex).matcher(str).find();
    }

    /**
     * 当给定字符不符合正则表达式时返回true,否则为false
     *
     * @param str   字符
     * @param regex 正则
     * @return 当给定字符不符合正则表达式时返回true, 否则返回false
     */
    public static boolean nonMatch(String str, String regex) {
        return !isMatch(str, regex);
    }

    /**
     * 当给定字符任意一个匹配给定的任意正则表达式时返回true,否则为false
     *
     * @param str    给定字符
     * @param regex1 正则表达式1
     * @param regex2 正则表达式2
     * @return 当给定字符任意一个匹配给定的任意正则表达式时返回true, 否则返回false
     */
    public static boolean isAnyMatch(String str, String regex1, String regex2) {
        return isMatch(str, regex1) || isMatch(str, regex2);
    }

    /**
     * 当给定字符任意一个没有匹配给定的任意正则表达式时返回true,否则为false
     *
     * @param str    给定字符
     * @param regex1 正则表达式1
     * @param regex2 正则表达式2
     * @return 当给定字符任意一个没有匹配给定的任意正则表达式时返回true, 否则返回false
     */
    public static boolean nonAnyMatch(String str, String regex1, String regex2) {
        return !isAnyMatch(str, regex1, regex2);
    }

    /**
     * 当给定字符任意一个匹配给定的任意正则表达式时返回true,否则为false
     *
     * @param str     给定字符
     * @param regexes 指定任意正则表达式
     * @return 当给定字符任意一个匹配给定的任意正则表达式时返回true, 否则返回false
     */
    public static boolean isAnyMatch(String str, String... regexes) {
        return Arrays.stream(regexes).parallel().anyMatch(e -> isMatch(str, e));
    }

    /**
     * 当给定字符没有匹配给定的任意正则表达式任意一个时返回true,否则为false
     *
     * @param str     给定字符
     * @param regexes 指定任意正则表达式
     * @return 当给定字符没有匹配给定的任意正则表达式任意一个时返回true, 否则返回false
     */
    public static boolean nonAnyMatch(String str, String... regexes) {
        return !isAnyMatch(str, regexes);
    }

    /**
     * 当给定字符匹配给定的所有正则表达式时返回true,否则为false
     *
     * @param str    给定字符
     * @param regex1 正则表达式1
     * @param regex2 正则表达式2
     * @return 当给定字符匹配给定的所有正则表达式时返回true,否则为false
     */
    public static boolean isAllMatch(String str, String regex1, String regex2) {
        return isMatch(str, regex1) && isMatch(str, regex2);
    }

    /**
     * 当给定字符不能匹配给定的所有正则表达式时返回true,否则为false
     *
     * @param str    给定字符
     * @param regex1 正则表达式1
     * @param regex2 正则表达式2
     * @return 当给定字符不能匹配给定的所有正则表达式时返回true,否则为false
     */
    public static boolean nonAllMatch(String str, String regex1, String regex2) {
        return !isAllMatch(str, regex1, regex2);
    }

    /**
     * 当给定字符匹配给定的所有正则表达式时返回true,否则为false
     *
     * @param str     给定字符
     * @param regexes 指定整组正则表达式
     * @return 当给定字符匹配给定的所有正则表达式时返回true,否则为false
     */
    public static boolean isAllMatch(String str, String... regexes) {
        return Arrays.stream(regexes).parallel().allMatch(e -> isMatch(str, e));
    }

    /**
     * 当给定字符不能匹配给定的所有正则表达式时返回true,否则为false
     *
     * @param str     给定字符
     * @param regexes 指定全部正则表达式
     * @return 当给定字符不能匹配给定的所有正则表达式时返回true,否则为false
     */
    public static boolean nonAllMatch(String str, String... regexes) {
        return !isAllMatch(str, regexes);
    }

    /**
     * 将指定正则表达式字符通过指定函数处理并替换
     *
     * @param str   字符串
     * @param flags 标志
     * @param regex 正则
     * @param func  指定函数
     * @return 将指定正则表达式字符通过指定函数处理并替换
     */
    public static String replace(String str, int flags, String regex, Function<Matcher, String> func) {
        Matcher matcher = Pattern.compile(regex, flags).matcher(str);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (matcher.find()) {
            sb.append(str, i, matcher.start());
            sb.append(func.apply(matcher));
            i = matcher.end();
        }
        sb.append(str, i, str.length());
        return sb.toString();
    }

    /**
     * 将指定正则表达式字符通过指定函数处理并替换
     *
     * @param str   字符串
     * @param regex 正则
     * @param func  指定函数
     * @return 将指定正则表达式字符通过指定函数处理并替换
     */
    public static String replace(String str, String regex, Function<Matcher, String> func) {
        return replace(str, 0, regex, func);
    }

    /**
     * 给定字符串是否满足日期格式且在当前之前
     *
     * @param str 给定日期字符串
     * @return 给定字符串是否满足日期格式且在当前之前
     */
    public static boolean isBirthday(String str) {
        try {
            LocalDateTime ldt = ToObject.cast(str, LocalDateTime.class);
            return ldt != null && ldt.isBefore(LocalDateTime.now());
        } catch (Exception e) {
            return false;
        }
    }

    /* E 正则各类操作内容 */

    /* S 居民身份证相关(包含15位和18位) */

    /** 身份证前两位行政区代码与行政区名称 */
    private static final Map<String, String> ID_REGIONS = ToMap.<String, String>get(35).
            put("11", "北京").
            put("12", "天津").
            put("13", "河北").
            put("14", "山西").
            put("15", "内蒙古").
            put("21", "辽宁").
            put("22", "吉林").
            put("23", "黑龙江").
            put("31", "上海").
            put("32", "江苏").
            put("33", "浙江").
            put("34", "安徽").
            put("35", "福建").
            put("36", "江西").
            put("37", "山东").
            put("41", "河南").
            put("42", "湖北").
            put("43", "湖南").
            put("44", "广东").
            put("45", "广西").
            put("46", "海南").
            put("50", "重庆").
            put("51", "四川").
            put("52", "贵州").
            put("53", "云南").
            put("54", "西藏").
            put("61", "陕西").
            put("62", "甘肃").
            put("63", "青海").
            put("64", "宁夏").
            put("65", "新疆").
            put("71", "台湾").
            put("81", "香港").
            put("82", "澳门").
            put("91", "国外").
            build();
    /** 前17位的加权因子 */
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    /** 加权和模11对应的校验码 */
    private static final int[] ID_CHECK_CODES = {1, 0, 10, 9, 8, 7, 6, 5, 4, 3, 2};

    /**
     * 判断是否为居民身份证
     * <p>
     * 目前中华人民共和国居民身份证号码位数为15位或18位
     *
     * @param id 身份证
     * @return 是否为居民身份证
     */
    public static boolean isIdentity(String id) {
        if (id == null) return false;
        if (id.length() == 15) return isBirthday("19" + id.substring(6, 12));
        if (id.length() != 18) return false;
        if (!ID_REGIONS.containsKey(id.substring(0, 2))) return false;
        int[] digits = new int[17];
        for (int i = 0; i < digits.length; i++) if ((digits[i] = id.charAt(i) - '0') < 0 || digits[i] > 9) return false;
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += digits[i] * ID_WEIGHTS[i];
        char c = id.charAt(17);
        return ID_CHECK_CODES[sum % 11] == (c == 'x' || c == 'X' ? 10 : c - '0');
    }

    /**
     * @param id 身份证
     * @return 所属行政区
     */
    public static String getIdentityRegion(String id) {
        return ID_REGIONS.get(id.substring(0, 2));
    }

    /**
     * 获取 yyMMdd 或 yyyyMMdd 格式出生日期
     *
     * @param id 身份证
     * @return yyMMdd 或 yyyyMMdd 格式出生日期
     */
    public static String getIdentityBirthday(String id) {
        return id.length() == 15 ? "19" + id.substring(6, 12) : id.substring(6, 14);
    }

    /**
     * 当前年龄
     *
     * @param id 身份证
     * @return 当前年龄
     */
    public static int getIdentityAge(String id) {
        return TimeHelp.between(TimeHelp.toLdt(RegexHelp.getIdentityBirthday(id)).toLocalDate(), LocalDate.now()).getYears();
    }

    /** 性别 */
    public static Sex getIdentitySex(String id) {
        return ((id.charAt(id.length() == 15 ? 14 : 16) - '0') & 0x1) == 0 ? Sex.FEMALE : Sex.MALE;
    }

    /* E 居民身份证相关(包含15位和18位) */

    /* S 银行卡相关 */

    /**
     * 银行卡正确性校验
     *
     * @param card 银行卡号
     * @return 正确性
     */
    public static boolean luneCheck(String card) {
        return card != null && card.matches("\\d{12,19}") && luneCompute(card.substring(0, card.length() - 1)) == card.charAt(card.length() - 1) - '0';
    }

    /**
     * 银行卡效验码(默认不包含最后一位)
     *
     * @param cards 指定要计算的号码部分
     * @return 银行卡效验码
     */
    public static int luneCompute(String cards) {
        ClientFailureMsg.requireNon(cards == null || !cards.matches("\\d+"), "银行卡号只能为数字");
        int mod = luneSum(cards) % 10;
        return mod == 0 ? 0 : 10 - mod;
    }

    private static int luneSum(String cards) {
        int sum = 0;
        for (int i = cards.length() - 1, j = 0, n; i > -1; i--, j++) {
            n = cards.charAt(i) - '0';
            if ((j & 1) == 0) {
                n <<= 1;
                n = (n / 10) + (n % 10);
            }
            sum += n;
        }
        return sum;
    }

    /* E 银行卡相关 */
}
