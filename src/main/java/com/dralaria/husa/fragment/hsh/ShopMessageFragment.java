/*
 * Fills five labelled shop-detail text views from a JSON string passed in the fragment arguments
 * under "data". initOther parses it once. Any parse or missing-key failure is logged, and every
 * label not yet set at that point stays as the layout left it.
 */
package com.dralaria.husa.fragment.hsh;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.fragment.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class ShopMessageFragment extends BaseFragment{

	@BindView(id=R.id.tv_shop_detail_instructions)
	private TextView instructionsTV;
	
	@BindView(id=R.id.tv_shop_detail_time)
	private TextView openTimeTV;
	
	@BindView(id=R.id.tv_shop_detail_addess)
	private TextView detailAddressTV;
	
	@BindView(id=R.id.tv_shop_detail_phone)
	private TextView shopPhoneTV;
	
	@BindView(id=R.id.tv_shop_detail_service_content)
	private TextView serviceContentTV;
	
	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		View view = inflater.inflate(R.layout.fragment_shop_message, container, false);
		return view;
	}
	
	@Override
	protected void initData() {
		super.initData();
		
		String dataStr = getArguments().getString("data");
		
		initOther(dataStr);
		
	}

	private void initOther(String dataStr){
		try {
			JSONObject data = new JSONObject(dataStr);
			
			String openTime = data.getString("openTime");
			String address = data.getString("address");
			
			// org.json's getString returns the text "null" for a JSON null, so that value is
			// replaced with an empty string before formatting.
			detailAddressTV.setText(String.format("具体地址：%s", address.equals("null")?"":address));
			
			openTimeTV.setText(String.format("营业时间：%s", openTime.equals("null")?"":openTime));
	
			shopPhoneTV.setText(String.format("联系电话：%s", data.getString("phone")));
			
			instructionsTV.setText(String.format("使用须知：%s", data.getString("instructions").equals("null")?"":data.getString("instructions")));
			
			String serviceContent = "";
			
			// Items are joined with a space after each one, so ["wash","cut"] becomes "wash cut ".
			// An absent or null list leaves the text empty.
			if (!data.isNull("serviceContentList") && !"null".equals(data.getJSONArray("serviceContentList"))){
				JSONArray serviceContentList = data.getJSONArray("serviceContentList");
				StringBuilder sb = new StringBuilder();
				for (int i=0;i<serviceContentList.length();i++){
					sb.append(serviceContentList.getString(i)+" ");
				}
				serviceContent = sb.toString();
			}
	
			serviceContentTV.setText(String.format("服务内容：%s", serviceContent));
			
		} catch (Exception e) {
			KJLoger.exception(e);
		}
		
	}
	
}
