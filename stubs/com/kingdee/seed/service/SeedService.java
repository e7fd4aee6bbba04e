// Billing stand-in for the seed service: it answers unpaid; only a test's own call sets it paid.
package com.kingdee.seed.service;

import java.util.UUID;

import com.kingdee.seed.dto.AppInfo;
import com.kingdee.seed.dto.ProductInfo;
import com.kingdee.seed.dto.SeedResponseDto;

public class SeedService {

    private static volatile boolean paid;

    public static void setPaid(boolean paid) {
        SeedService.paid = paid;
    }

    public SeedResponseDto createApp(ProductInfo productInfo) {
        if (!paid) {
            return new SeedResponseDto(402, "product not paid", "产品未购买", null);
        }
        return new SeedResponseDto(0, "ok", "成功", new AppInfo(UUID.randomUUID().toString()));
    }
}
