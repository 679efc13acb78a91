/*
 * Converts between java.time types, java.util.Date, epoch-millisecond numbers and loosely
 * formatted strings, reading wall-clock values as Shanghai time (ZONE_ID or the fixed +08:00
 * ZONE_OFFSET). Each target type has a family of overloads, and the Object overloads dispatch on
 * the runtime type, mostly by routing through toLdt. Strings are first normalised by
 * formatDateTimeString or formatTimeString into the fixed patterns the formatters parse. Both
 * normalisers share find and appendTime. The remaining methods format values, shift instants
 * between time zones, measure intervals and compute day boundaries, leap years, month lengths and
 * week starts. The only shared state is the static formatter and zone constants.
 */
package shz;

import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 日期操作工具类<br>
 * 1. 各种时间类型之间的转换，传参为null时返回null<br>
 * 2. format默认输出格式为{@code yyyy-MM-dd HH:mm:ss}<br>
 */
public final class TimeHelp {
        /**
         * Throwing here makes the private constructor fail even when reached through reflection,
         * so the class is used only through its static members.
         */
        private TimeHelp() {throw new IllegalStateException();}

        /**
         * DateTimeFormatter instances are immutable and thread-safe, so these shared constants can
         * be reused freely; the pattern-taking format overloads instead build a new formatter on
         * every call.
         */
        public static final DateTimeFormatter MONTH_PATTERN = DateTimeFormatter.ofPattern("yyyy-MM");
        public static final DateTimeFormatter DATE_PATTERN = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        public static final DateTimeFormatter TIME_PATTERN = DateTimeFormatter.ofPattern("HH:mm:ss");
        public static final DateTimeFormatter DATE_TIME_PATTERN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        public static final DateTimeFormatter DATE_TIME_MILL_PATTERN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

        /**
         * ZONE_ID applies the region's rules when instants become local values, while ZONE_OFFSET
         * is a fixed +08:00 used when LocalDateTime values become instants; the two agree wherever
         * the region's offset is +08:00.
         */
        public static final ZoneId ZONE_ID = ZoneId.of("Asia/Shanghai");
        public static final ZoneOffset ZONE_OFFSET = ZoneOffset.of("+8");
        /**
         * The legacy TimeZone form of the same region, used as the default target of both
         * single-argument exchange overloads.
         */
        public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("Asia/Shanghai");

        /**
         * 以上海时区将{@link Instant}转{@link LocalDateTime}
         *
         * @param abs absolute value
         */
        public static LocalDateTime toLdt(Instant abs) {
                if (abs == null) return null;
                return LocalDateTime.ofInstant(abs, ZONE_ID);
        }

        /**
         * 将{@link ZonedDateTime}转{@link LocalDateTime}
         *
         * @param zdt absolute value
         */
        public static LocalDateTime toLdt(ZonedDateTime zdt) {
                if (zdt == null) return null;
                return zdt.toLocalDateTime();
        }

        /**
         * 将{@link Date}转{@link LocalDateTime}
         *
         * @param date absolute value
         */
        public static LocalDateTime toLdt(Date date) {
                if (date == null) return null;
                // The Date is read through its epoch millis, so a java.sql.Timestamp argument
                // loses any sub-millisecond nanos.
                return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZONE_ID);
        }

        public static LocalDateTime toLdt(Number timestamp) {
                if (timestamp == null) return null;
                // longValue truncates fractional numbers, so 1500.9 is read as 1500 ms; the epoch
                // millisecond 0 becomes 08:00 local time.
                return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp.longValue()), ZONE_ID);
        }

        public static LocalDateTime toLdt(CharSequence cs) {
                if (cs == null) return null;
                String s = cs.toString();
                // A null result here means the string's first digit run is missing or shorter than
                // four digits; a normalised string with out-of-range fields still makes
                // LocalDateTime.parse throw DateTimeParseException.
                s = formatDateTimeString(s);
                if (s == null) return null;
                return LocalDateTime.parse(s, DATE_TIME_PATTERN);
        }

        // 将纯数字或带任意分隔符的日期时间字符串规整为yyyy-MM-dd HH:mm:ss, 缺少的部分补为最小值
        private static String formatDateTimeString(String s) {
                // The first digit run must hold the year; when it is the whole string the input is
                // read as packed digits (yyyyMMddHHmmss), otherwise as digit groups split by any
                // non-digit separators.
                String yyyy = find(s);
                if (yyyy == null || yyyy.length() < 4) return null;
                boolean flag = yyyy.length() == s.length();
                if (flag) s = s.substring(4);
                // In packed mode only the first four digits form the year; in separated mode the
                // whole first run is copied.
                StringBuilder sb = new StringBuilder(19).append(flag ? yyyy.substring(0, 4) : yyyy);

                // Each pass fills one field, month through second, via appendTime nest 0 to 4; the
                // loop stops at the first missing field after appendTime has padded the rest, and
                // any digits beyond the seconds are ignored.
                for (int i = 0; i < 5; i++) {
                        boolean appendTime;
                        if (flag) { //yyyyMMddHHmmss
                                int length = s.length();
                                String value = null;
                                // Packed mode takes two digits per field, or the last one or two
                                // left; an empty remainder leaves value null. Example: "20000102"
                                // gives month 01 and day 02, then a null hour appends " 00:00:00",
                                // producing "2000-01-02 00:00:00".
                                if (length > 2) {
                                        value = s.substring(0, 2);
                                        s = s.substring(2);
                                } else if (length == 2 || length == 1) {
                                        value = s;
                                        s = "";
                                }
                                appendTime = appendTime(sb, value, i);
                        } else {        // yyyy-MM-dd HH:mm:ss yyyy/MM/dd HH:mm:ss
                                // Separated mode deletes the digit run just consumed and takes the
                                // next one, so separators are never inspected. Example: "2000/1/2
                                // 3:4" yields 1, 2, 3, 4, then no run for seconds, producing
                                // "2000-01-02 03:04:00".
                                s = s.replaceFirst("\\d+", "");
                                appendTime = appendTime(sb, find(s), i);
                        }
                        if (!appendTime) break;
                }
                return sb.toString();
        }

        private static String find(String s) {
                if (s == null) return null;
                // The pattern is compiled on every call; the result is the first maximal digit
                // run, or null when s, including an empty s, has no digit.
                Matcher matcher = Pattern.compile("\\d+", 0).matcher(s);
                return matcher.find() ? matcher.group(0) : null;
        }

        // nest: 0月 1日 2时 3分 4秒; value为null时补齐剩余部分并返回false
        private static boolean appendTime(StringBuilder sb, String value, int nest) {
                // A null value means this field and all later ones are missing. The matching
                // minimum suffix is appended, e.g. nest 2 adds " 00:00:00", and false stops the
                // caller's loop. A nest outside 0 to 4 appends nothing.
                if (value == null) {
                        switch (nest) {
                                case 0:
                                        sb.append("-01-01 00:00:00");
                                        break;
                                case 1:
                                        sb.append("-01 00:00:00");
                                        break;
                                case 2:
                                        sb.append(" 00:00:00");
                                        break;
                                case 3:
                                        sb.append(":00:00");
                                        break;
                                case 4:
                                        sb.append(":00");
                                        break;
                        }
                        return false;
                }
                // The separator depends on the field's position so the built string matches
                // DATE_TIME_PATTERN or TIME_PATTERN.
                switch (nest) {
                        case 0:
                        case 1:
                                sb.append("-");
                                break;
                        case 2:
                                sb.append(" ");
                                break;
                        case 3:
                        case 4:
                                sb.append(":");
                                break;
                }
                // A single digit gets a leading zero, so "5" becomes "05"; longer values are
                // appended unchanged, so a run such as "123" produces a string the two-digit
                // pattern fields reject at parse time.
                if (value.length() == 1) sb.append("0");
                sb.append(value);
                return true;
        }

        /**
         * 将{@link LocalDate}转{@link LocalDateTime}
         *
         * @param ld absolute value，在这里02.18等同于02.18 00:00:00
         */
        public static LocalDateTime toLdt(LocalDate ld) {
                if (ld == null) return null;
                // The date is taken as the start of its day, so a LocalDate enters every other
                // conversion as 00:00:00 Shanghai time.
                return LocalDateTime.of(ld, LocalTime.MIDNIGHT);
        }

        /**
         * The runtime type is tested in the order shown, so a java.sql.Timestamp takes the Date
         * branch. A LocalDateTime is returned itself, and any unlisted type, including LocalTime,
         * yields null rather than an exception.
         */
        public static LocalDateTime toLdt(Object obj) {
                if (obj == null) return null;
                if (obj instanceof LocalDateTime) return (LocalDateTime) obj;
                if (obj instanceof Instant) return toLdt((Instant) obj);
                if (obj instanceof ZonedDateTime) return toLdt((ZonedDateTime) obj);
                if (obj instanceof Date) return toLdt((Date) obj);
                if (obj instanceof Number) return toLdt((Number) obj);
                if (obj instanceof CharSequence) return toLdt((CharSequence) obj);
                if (obj instanceof LocalDate) return toLdt((LocalDate) obj);
                return null;
        }

        public static LocalTime toLt(CharSequence cs) {
                if (cs == null) return null;
                String s = cs.toString();
                // formatTimeString returns null only when the input contains no digit at all.
                s = formatTimeString(s);
                if (s == null) return null;
                // This value is answered with the LocalTime.MIDNIGHT constant without parsing; it
                // equals what parsing would give.
                if ("00:00:00".equals(s)) return LocalTime.MIDNIGHT;
                return LocalTime.parse(s, TIME_PATTERN);
        }

        // 将纯数字或带任意分隔符的时间字符串规整为HH:mm:ss, 缺少的部分补为00
        private static String formatTimeString(String s) {
                // The first digit run is the hour. Packed mode (HHmmss) needs at least two digits
                // and nothing but digits, so a lone "9" is treated as separated input and padded
                // to "09".
                String hh = find(s);
                if (hh == null || hh.length() < 1) return null;

                boolean flag = hh.length() >= 2 && hh.length() == s.length();
                if (flag) s = s.substring(2);

                StringBuilder sb = new StringBuilder(8);
                // In packed mode the hour is the first two digits; in separated mode a multi-digit
                // run is copied whole.
                if (flag) sb.append(hh, 0, 2);
                else if (hh.length() == 1) sb.append('0').append(hh);
                else sb.append(hh);
                // Starting at 3 makes appendTime supply minute and second separators and padding.
                // Example: "0930" gives hour 09 and minute 30, then a null second closes with
                // ":00" to give "09:30:00"; "9:5" gives "09:05:00".
                for (int i = 3; i < 5; i++) {
                        boolean append;
                        if (flag) {        // HHmmss
                                int length = s.length();
                                String value = null;
                                if (length > 2) {
                                        value = s.substring(0, 2);
                                        s = s.substring(2);
                                } else if (length == 2 || length == 1) {
                                        value = s;
                                        s = "";
                                }
                                append = appendTime(sb, value, i);
                        } else {        // HH:mm:ss
                                s = s.replaceFirst("\\d+", "");
                                append = appendTime(sb, find(s), i);
                        }
                        if (!append) break;
                }
                return sb.toString();
        }

        public static LocalTime toLt(Object obj) {
                if (obj == null) return null;
                if (obj instanceof LocalTime) return (LocalTime) obj;
                if (obj instanceof CharSequence) return toLt((CharSequence) obj);
                // A LocalDate maps straight to midnight. Every other non-string type passes
                // through toLdt and keeps only its time of day, so a Date or epoch number yields
                // its Shanghai wall-clock time.
                if (obj instanceof LocalDate) return LocalTime.MIDNIGHT;
                LocalDateTime ldt = toLdt(obj);
                if (ldt == null) return null;
                return ldt.toLocalTime();
        }

        /**
         * 将{@link LocalDateTime}转{@link Instant}
         *
         * @param ldt absolute value
         */
        public static Instant toInstant(LocalDateTime ldt) {
                if (ldt == null) return null;
                // The local value is read with the fixed +08:00 offset, the inverse of
                // toLdt(Instant) wherever the region's offset is +08:00.
                return ldt.toInstant(ZONE_OFFSET);
        }

        /**
         * 将{@link ZonedDateTime}转{@link Instant}
         *
         * @param zdt absolute value
         */
        public static Instant toInstant(ZonedDateTime zdt) {
                if (zdt == null) return null;
                return zdt.toInstant();
        }

        /**
         * 将{@link Date}转{@link Instant}
         *
         * @param date absolute value
         */
        public static Instant toInstant(Date date) {
                if (date == null) return null;
                return Instant.ofEpochMilli(date.getTime());
        }

        /**
         * 将{@link Number}转{@link Instant}
         *
         * @param timestamp 毫秒级时间戳
         */
        public static Instant toInstant(Number timestamp) {
                if (timestamp == null) return null;
                return Instant.ofEpochMilli(timestamp.longValue());
        }

        public static Instant toInstant(CharSequence cs) {
                // Strings are parsed through toLdt, so a null or digit-free string yields null.
                return toInstant(toLdt(cs));
        }

        public static Instant toInstant(LocalDate ld) {
                return toInstant(toLdt(ld));
        }

        public static Instant toInstant(Object obj) {
                if (obj instanceof Instant) return (Instant) obj;
                // Only an Instant is returned as is. Other types make a round trip through a
                // Shanghai LocalDateTime; e.g. the number 0 becomes 08:00 local time and then
                // epoch 0 again.
                return toInstant(toLdt(obj));
        }

        /**
         * 将{@link LocalDateTime}转{@link ZonedDateTime}，默认上海时区
         *
         * @param ldt absolute value
         */
        public static ZonedDateTime toZdt(LocalDateTime ldt) {
                if (ldt == null) return null;
                // The wall-clock value is first pinned to an instant at +08:00 and then viewed in
                // the region zone, so the result carries ZONE_ID rather than a bare offset.
                return ZonedDateTime.ofInstant(ldt.toInstant(ZONE_OFFSET), ZONE_ID);
        }

        /**
         * 将{@link Instant}转{@link ZonedDateTime}，默认上海时区
         *
         * @param instant absolute value
         */
        public static ZonedDateTime toZdt(Instant instant) {
                if (instant == null) return null;
                return ZonedDateTime.ofInstant(instant, ZONE_ID);
        }

        /**
         * 将{@link Date}转{@link ZonedDateTime}，默认上海时区
         *
         * @param date absolute value
         */
        public static ZonedDateTime toZdt(Date date) {
                if (date == null) return null;
                return ZonedDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZONE_ID);
        }

        public static ZonedDateTime toZdt(Number timestamp) {
                if (timestamp == null) return null;
                return ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp.longValue()), ZONE_ID);
        }

        public static ZonedDateTime toZdt(CharSequence cs) {
                return toZdt(toLdt(cs));
        }

        public static ZonedDateTime toZdt(LocalDate ld) {
                return toZdt(toLdt(ld));
        }

        public static ZonedDateTime toZdt(Object obj) {
                // A ZonedDateTime comes back with its own zone; every other input ends up in
                // ZONE_ID through toLdt.
                if (obj instanceof ZonedDateTime) return (ZonedDateTime) obj;
                return toZdt(toLdt(obj));
        }

        /**
         * 将{@link LocalDateTime}转{@link Date}
         *
         * @param ldt absolute value
         */
        public static Date toDate(LocalDateTime ldt) {
                if (ldt == null) return null;
                // The result is a java.sql.Timestamp, a Date subclass whose equals is false
                // against any non-Timestamp Date and whose toString prints a fractional second.
                return Timestamp.from(ldt.toInstant(ZONE_OFFSET));
        }

        public static Date toDate(Instant instant) {
                if (instant == null) return null;
                return Timestamp.from(instant);
        }

        public static Date toDate(ZonedDateTime zdt) {
                if (zdt == null) return null;
                return Timestamp.from(zdt.toInstant());
        }

        public static Date toDate(Number timestamp) {
                if (timestamp == null) return null;
                // Unlike the neighbouring overloads, a number becomes a plain Date, not a
                // Timestamp.
                return new Date(timestamp.longValue());
        }

        public static Date toDate(CharSequence cs) {
                return toDate(toLdt(cs));
        }

        public static Date toDate(LocalDate ld) {
                return toDate(toLdt(ld));
        }

        public static Date toDate(Object obj) {
                // A Date, including a Timestamp, is returned as is. A Number passes through toLdt
                // and toDate(LocalDateTime), so it comes back as a Timestamp rather than the plain
                // Date toDate(Number) gives.
                if (obj instanceof Date) return (Date) obj;
                return toDate(toLdt(obj));
        }

        /**
         * 将{@link LocalDateTime}转毫秒级时间戳
         *
         * @param ldt absolute value
         */
        public static Long toTimestamp(LocalDateTime ldt) {
                if (ldt == null) return null;
                // The result counts milliseconds since the epoch for the wall-clock value read at
                // +08:00; sub-millisecond nanos are dropped.
                return ldt.toInstant(ZONE_OFFSET).toEpochMilli();
        }

        public static Long toTimestamp(Instant instant) {
                if (instant == null) return null;
                return instant.toEpochMilli();
        }

        public static Long toTimestamp(ZonedDateTime zdt) {
                if (zdt == null) return null;
                return zdt.toInstant().toEpochMilli();
        }

        public static Long toTimestamp(Date date) {
                if (date == null) return null;
                return date.getTime();
        }

        public static Long toTimestamp(CharSequence cs) {
                return toTimestamp(toLdt(cs));
        }

        public static Long toTimestamp(LocalDate ld) {
                return toTimestamp(toLdt(ld));
        }

        public static Long toTimestamp(Object obj) {
                // A Number short-circuits to longValue, truncating any fraction; other types are
                // converted through toLdt.
                if (obj instanceof Number) return ((Number) obj).longValue();
                return toTimestamp(toLdt(obj));
        }

        /**
         * 将{@link LocalDateTime}的内容按格式输出
         *
         * @param ldt     absolute value
         * @param pattern 格式化
         */
        public static String format(LocalDateTime ldt, String pattern) {
                if (ldt == null) return null;
                // The null check runs before the pattern is compiled, so a null value returns null
                // even with an invalid pattern; with a non-null value an invalid pattern throws
                // IllegalArgumentException.
                return ldt.format(DateTimeFormatter.ofPattern(pattern));
        }

        public static String format(LocalDateTime ldt) {
                if (ldt == null) return null;
                return ldt.format(DATE_TIME_PATTERN);
        }

        /**
         * 将{@link Instant}的内容按格式输出
         *
         * @param instant absolute value
         * @param pattern 格式化
         */
        public static String format(Instant instant, String pattern) {
                LocalDateTime ldt = toLdt(instant);
                if (ldt == null) return null;
                return ldt.format(DateTimeFormatter.ofPattern(pattern));
        }

        public static String format(Instant instant) {
                LocalDateTime ldt = toLdt(instant);
                if (ldt == null) return null;
                return ldt.format(DATE_TIME_PATTERN);
        }

        /**
         * 将{@link ZonedDateTime}的内容按格式输出
         *
         * @param zdt     absolute value
         * @param pattern 格式化
         */
        public static String format(ZonedDateTime zdt, String pattern) {
                LocalDateTime ldt = toLdt(zdt);
                if (ldt == null) return null;
                return ldt.format(DateTimeFormatter.ofPattern(pattern));
        }

        public static String format(ZonedDateTime zdt) {
                LocalDateTime ldt = toLdt(zdt);
                if (ldt == null) return null;
                return ldt.format(DATE_TIME_PATTERN);
        }

        /**
         * 将{@link Date}的内容按格式输出
         *
         * @param date    absolute value
         * @param pattern 格式化
         */
        public static String format(Date date, String pattern) {
                LocalDateTime ldt = toLdt(date);
                if (ldt == null) return null;
                return ldt.format(DateTimeFormatter.ofPattern(pattern));
        }

        public static String format(Date date) {
                LocalDateTime ldt = toLdt(date);
                if (ldt == null) return null;
                return ldt.format(DATE_TIME_PATTERN);
        }

        /**
         * 将{@link Number}的内容按格式输出
         *
         * @param timestamp absolute value
         * @param pattern   格式化
         */
        public static String format(Number timestamp, String pattern) {
                LocalDateTime ldt = toLdt(timestamp);
                if (ldt == null) return null;
                return ldt.format(DateTimeFormatter.ofPattern(pattern));
        }

        public static String format(Number timestamp) {
                LocalDateTime ldt = toLdt(timestamp);
                if (ldt == null) return null;
                return ldt.format(DATE_TIME_PATTERN);
        }

        public static String format(LocalDate ld, String pattern) {
                LocalDateTime ldt = toLdt(ld);
                if (ldt == null) return null;
                return ldt.format(DateTimeFormatter.ofPattern(pattern));
        }

        public static String format(LocalDate ld) {
                LocalDateTime ldt = toLdt(ld);
                if (ldt == null) return null;
                // DATE_TIME_PATTERN includes the time, so a date formats with " 00:00:00"
                // appended, e.g. "2000-01-02 00:00:00".
                return ldt.format(DATE_TIME_PATTERN);
        }

        public static String format(Object obj, String pattern) {
                // Dispatch goes through toLdt(Object), which has no LocalTime branch, so a
                // LocalTime passed as Object formats to null; only the LocalTime overloads below
                // handle it.
                LocalDateTime ldt = toLdt(obj);
                if (ldt == null) return null;
                return ldt.format(DateTimeFormatter.ofPattern(pattern));
        }

        public static String format(Object obj) {
                LocalDateTime ldt = toLdt(obj);
                if (ldt == null) return null;
                return ldt.format(DATE_TIME_PATTERN);
        }

        public static String format(LocalTime lt, String pattern) {
                if (lt == null) return null;
                return lt.format(DateTimeFormatter.ofPattern(pattern));
        }

        public static String format(LocalTime lt) {
                if (lt == null) return null;
                // TIME_PATTERN has no fraction field, so 09:30:15.5 prints "09:30:15".
                return lt.format(TIME_PATTERN);
        }


        /**
         * 将{@link LocalDateTime}从时区src转换到时区des，按上海时区返回
         *
         * @param ldt absolute value
         * @param src 源时区
         * @param des 目标时区
         */
        public static LocalDateTime exchange(LocalDateTime ldt, TimeZone src, TimeZone des) {
                // The value is pinned to an instant at +08:00, shifted by des's offset minus
                // src's, and read back in ZONE_ID; with src UTC and des Shanghai, 01:00 becomes
                // 09:00. With no null check, a null ldt throws NullPointerException.
                return LocalDateTime.ofInstant(exchange(
                        ldt.toInstant(ZONE_OFFSET),
                        src, des), ZONE_ID);
        }

        /**
         * 将{@link LocalDateTime}从当前时区({@link TimeZone#getDefault()})转换到上海({@link TimeHelp#TIME_ZONE})
         */
        public static LocalDateTime exchange(LocalDateTime ldt) {
                // When the JVM default zone already has Shanghai's offset, the shift is zero and
                // the value comes back unchanged.
                return exchange(ldt, TimeZone.getDefault(), TIME_ZONE);
        }

        public static Instant exchange(Instant instant, TimeZone src, TimeZone des) {
                long millis = instant.toEpochMilli();
                // Both offsets are looked up at the input millis, not the shifted one; from UTC to
                // Shanghai the shift adds 28,800,000 ms.
                return Instant.ofEpochMilli(millis + des.getOffset(millis) - src.getOffset(millis));
        }

        public static Instant exchange(Instant instant) {
                // Shifts from the JVM default zone to Shanghai; with a UTC default, the instant
                // moves forward by eight hours.
                return exchange(instant, TimeZone.getDefault(), TIME_ZONE);
        }


        /* …………………………………………… 时间的增加减少请使用{@link LocalDateTime}原生API…………………………………………… */

        /**
         * 按指定单位计算两个时间之间的间隔
         */
        public static long between(ChronoUnit unit, Temporal t1, Temporal t2) {
                // ChronoUnit.between converts t2 to t1's type, counts only complete units and is
                // negative when t2 is earlier; unsupported unit or type combinations throw.
                return unit.between(t1, t2);
        }

        /**
         * 返回Duration
         *
         * @param t1 start
         * @param t2 end
         * @see TimeHelp#between(ChronoUnit, Temporal, Temporal)
         */
        public static Duration between(Temporal t1, Temporal t2) {
                // Duration.between needs temporals that support seconds, so two LocalDate values
                // throw; a negative Duration means t2 is earlier.
                return Duration.between(t1, t2);
        }


        /**
         * 计算两个日期之间的{@link Period}，结果按年月日分别给出，不是总天数
         *
         * @param ld1 start
         * @param ld2 end
         */
        public static Period between(LocalDate ld1, LocalDate ld2) {
                // Example: from January 31 to March 1 of a leap year gives P1M1D, because one
                // month lands on February 29 and one day remains.
                return Period.between(ld1, ld2);
        }

        public static LocalDateTime morning(LocalDate ld) {
                // Start of the given day; the no-argument overloads in this group use
                // LocalDate.now(), which reads the JVM default zone, not ZONE_ID.
                return LocalDateTime.of(ld, LocalTime.MIDNIGHT);
        }

        public static LocalDateTime morning(LocalDateTime ldt) {
                return LocalDateTime.of(ldt.toLocalDate(), LocalTime.MIDNIGHT);
        }

        public static LocalDateTime morning() {
                return LocalDateTime.of(LocalDate.now(), LocalTime.MIDNIGHT);
        }

        public static LocalDateTime morningLess(LocalDate ld) {
                // LocalTime.MAX on the previous day gives 23:59:59.999999999, one nanosecond
                // before morning of the same date.
                return LocalDateTime.of(ld.minusDays(1), LocalTime.MAX);
        }

        public static LocalDateTime morningLess(LocalDateTime ldt) {
                return LocalDateTime.of(ldt.toLocalDate().minusDays(1), LocalTime.MAX);
        }

        public static LocalDateTime morningLess() {
                return LocalDateTime.of(LocalDate.now().minusDays(1), LocalTime.MAX);
        }

        public static LocalDateTime morningMore(LocalDate ld) {
                // One nanosecond after morning, 00:00:00.000000001 of the same day.
                return LocalDateTime.of(ld, LocalTime.ofNanoOfDay(1));
        }

        public static LocalDateTime morningMore(LocalDateTime ldt) {
                return LocalDateTime.of(ldt.toLocalDate(), LocalTime.ofNanoOfDay(1));
        }

        public static LocalDateTime morningMore() {
                return LocalDateTime.of(LocalDate.now(), LocalTime.ofNanoOfDay(1));
        }

        public static LocalDateTime midnight(LocalDate ld) {
                // LocalTime.MAX makes this the last nanosecond of the given day, not its start.
                return LocalDateTime.of(ld, LocalTime.MAX);
        }

        public static LocalDateTime midnight(LocalDateTime ldt) {
                return LocalDateTime.of(ldt.toLocalDate(), LocalTime.MAX);
        }

        public static LocalDateTime midnight() {
                return LocalDateTime.of(LocalDate.now(), LocalTime.MAX);
        }

        public static boolean isLeap(int year) {
                // Gregorian rule: 2000 is leap, 1900 is not, 2024 is.
                return (year % 400 == 0) || ((year % 4 == 0) && (year % 100 != 0));
        }

        public static int monthDays(boolean leapYear, int month) {
                // month is 1-based; any value other than 2, 4, 6, 9 or 11, including out-of-range
                // ones such as 0 or 13, returns 31.
                switch (month) {
                        case 2:        return leapYear ? 29 : 28;
                        case 4:
                        case 6:
                        case 9:
                        case 11:
                                return 30;
                        default:
                                return 31;
                }
        }

        public static LocalDate monday(LocalDate ld) {
                DayOfWeek dayOfWeek = ld.getDayOfWeek();
                int value = dayOfWeek.getValue();
                // ISO day values run from Monday=1 to Sunday=7, so subtracting value - 1 days
                // lands on the same week's Monday; a Sunday moves back six days.
                return value == 1 ? ld : ld.minusDays(value - 1);
        }

        public static LocalDate monday() {
                // The current date comes from the JVM default zone.
                return monday(LocalDate.now());
        }
}
