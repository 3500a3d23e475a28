package com.dralaria.husa.utils;

/**
 * 推荐实体类型. 常量名即 husa:// 协议中的实体名(HusaSchemeUtil 用 valueOf 取回),
 * getDesc() 为中文名称, HusaScheme.getEntityClass 按它选详情页.
 */
public enum RecommendEntity {
    Article("文章"),
    Topic("话题"),
    Thread("帖子"),
    Mission("任务"),
    Enterprise("商家");

    private final String desc;

    RecommendEntity(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 所有实体名以 "|" 连接, 用于拼正则, 如 "Article|Topic|Thread|Mission|Enterprise".
     */
    public static String getPattern() {
        StringBuilder sb = new StringBuilder();
        for (RecommendEntity recommendEntity : RecommendEntity.values()) {
            sb.append(recommendEntity.name());
            sb.append("|");
        }
        return sb.substring(0, sb.length() - 1);
    }
}
