package com.dralaria.husa.utils;

import com.dralaria.husa.activity.hsk.TopicDetailActivity;
import com.dralaria.husa.activity.hsk.TzDetailActivity;
import com.dralaria.husa.activity.life.ArticleDetailActivity;
import com.dralaria.husa.activity.life.ShopDetailActivity;
import com.dralaria.husa.activity.task.MissionDetailActivity;

import java.util.Map;

public class HusaScheme {
    private RecommendEntity husaSchemeType;
    private String id;
    private Boolean mustLogin;
    private HusaSchemeOperation operation;
    private Map<RecommendEntity, String> relationEntity;
    private String randomStamp;

    public HusaScheme(RecommendEntity husaSchemeType, HusaSchemeOperation operation, String id, Map<RecommendEntity, String> relationEntity, String randomStamp) {
        this.husaSchemeType = husaSchemeType;
        this.id = id;
        this.operation = operation;
        this.relationEntity = relationEntity;
        this.randomStamp = randomStamp;
    }

    public Class getEntityClass(){
        Class cls = null;
        String theClass = husaSchemeType.getDesc();
        if(RecommendEntity.Article.getDesc().equals(theClass)){
            cls = ArticleDetailActivity.class;
        }
        if(RecommendEntity.Topic.getDesc().equals(theClass)){
            cls = TopicDetailActivity.class;
        }
        if(RecommendEntity.Thread.getDesc().equals(theClass)){
            cls = TzDetailActivity.class;
        }
        if(RecommendEntity.Mission.getDesc().equals(theClass)){
            cls = MissionDetailActivity.class;
        }
        if(RecommendEntity.Enterprise.getDesc().equals(theClass)){
            cls = ShopDetailActivity.class;
        }
        return cls;
    }

    public RecommendEntity getRecommendEntity() {
        return husaSchemeType;
    }

    public void setRecommendEntity(RecommendEntity husaSchemeType) {
        this.husaSchemeType = husaSchemeType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getMustLogin() {
        return mustLogin;
    }

    public void setMustLogin(Boolean mustLogin) {
        this.mustLogin = mustLogin;
    }

    public void setRandomStamp(String randomStamp) {
        this.randomStamp = randomStamp;
    }

    public Map<RecommendEntity, String> getRelationEntity() {
        return relationEntity;
    }

    public void setRelationEntity(Map<RecommendEntity, String> relationEntity) {
        this.relationEntity = relationEntity;
    }

    public HusaSchemeOperation getOperation() {
        return operation;
    }

    public void setOperation(HusaSchemeOperation operation) {
        this.operation = operation;
    }
}
