// Stand-in for the seed service's reply: an error code and text, and the app when one is issued.
package com.kingdee.seed.dto;

public class SeedResponseDto {

    private final int errcode;
    private final String description;
    private final String description_cn;
    private final AppInfo data;

    public SeedResponseDto(int errcode, String description, String description_cn, AppInfo data) {
        this.errcode = errcode;
        this.description = description;
        this.description_cn = description_cn;
        this.data = data;
    }

    public int getErrcode() {
        return errcode;
    }

    public String getDescription() {
        return description;
    }

    public String getDescription_cn() {
        return description_cn;
    }

    public AppInfo getData() {
        return data;
    }
}
