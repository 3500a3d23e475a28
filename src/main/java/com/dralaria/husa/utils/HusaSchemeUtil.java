package com.dralaria.husa.utils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HusaSchemeUtil {

    private static HusaScheme parseScheme(RecommendEntity husaSchemeType, HusaSchemeOperation operation, String id, Map<RecommendEntity, String> relationEntity, String randomStamp) {
        return new HusaScheme(husaSchemeType, operation, id, relationEntity, randomStamp);
    }

    @Deprecated
    public static HusaScheme parseScheme(RecommendEntity husaSchemeType, HusaSchemeOperation operation, String id, Map<RecommendEntity, String> relationEntity) {
        return parseScheme(husaSchemeType, operation, id, relationEntity, null);
    }
    public static HusaScheme parseScheme(RecommendEntity husaSchemeType, HusaSchemeOperation operation, String id) {
        return parseScheme(husaSchemeType, operation, id, null, null);
    }
    public static HusaScheme parseScheme(RecommendEntity husaSchemeType, HusaSchemeOperation operation, String id, String randomStamp) {
        return parseScheme(husaSchemeType, operation, id, null, randomStamp);
    }
    public static HusaScheme parseScheme(String husaSchemeProtocol) {
        HusaScheme husaScheme = null;
        // 完整的正则
        Pattern pattern = Pattern.compile("^husa://(" + RecommendEntity.getPattern() + ")/(" + HusaSchemeOperation.getPattern() +")/(\\d+)/(\\d+)$");
        Matcher matcher = pattern.matcher(husaSchemeProtocol);
        if(matcher.find()){
            RecommendEntity husaSchemeType = RecommendEntity.valueOf(matcher.group(1));
            HusaSchemeOperation operation = HusaSchemeOperation.valueOf(matcher.group(2));
            String id = matcher.group(3);
            String randomStamp = matcher.group(4); //动态随机数
            husaScheme = new HusaScheme(husaSchemeType, operation, id, null, randomStamp);
        }
        return husaScheme;
    }
}
