package shz.scan;

import shz.enums.IEnum;

// an IEnum found by its simple name, and parsed by name, code or value
public enum Grade implements IEnum<String, String> {
    /**
     * Codes and values differ from the names, so each lookup is distinguishable.
     */
    LOW("1", "low"), HIGH("2", "high");

    private final String code;
    private final String value;

    Grade(String code, String value) {
        this.code = code;
        this.value = value;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getValue() {
        return value;
    }
}
