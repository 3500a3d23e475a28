/*
 * Declares the contract for a user profile display. It has one String setter per profile field,
 * among them photo, nickname, gender, phone, birthday, address, email and memo, plus a Context.
 */
package com.dralaria.husa.view;

import android.content.Context;

public interface IUserCorevView {


    void setPhoto(String photo);

    void setNickName(String nickName);

    void setGender(String gender);

    void setPhone(String phone);

    void setBirthday(String birthday);

    void setAddress(String address);

    void setEmail(String email);

    void setSrsp(String srsp);

    void setJycd(String jycd);

    void setZy(String zy);

    void setMemo(String memo);

    Context getContext();
}
