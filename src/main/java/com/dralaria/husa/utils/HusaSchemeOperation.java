package com.dralaria.husa.utils;

public enum HusaSchemeOperation {
    detail;


    public static String getPattern(){
        StringBuilder sb = new StringBuilder();
        for (HusaSchemeOperation husaSchemeOperation : HusaSchemeOperation.values()){
            sb.append(husaSchemeOperation);
            sb.append("|");
        }
        return sb.substring(0, sb.length()-1);
    }
}
