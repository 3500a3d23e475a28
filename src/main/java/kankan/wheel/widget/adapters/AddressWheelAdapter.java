/*
 * Feeds a wheel widget with the address strings of a list of AddressBean items; the item count is
 * the list size, and an out-of-range index yields null text.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

import com.dralaria.husa.bean.AddressBean;

import java.util.ArrayList;

/**
 * 选择地址的wheelAdapter
 */
public class AddressWheelAdapter extends AbstractWheelTextAdapter {

	/**
	 * 选择地址的列表
	 */
	private ArrayList<AddressBean> addressList=new ArrayList<AddressBean>();
	/**
	 * The passed list replaces the default empty one, so data must be non-null.
	 */
	public AddressWheelAdapter(Context context, ArrayList data) {
		super(context);
		this.addressList=data;
	}

	/**
	 * 返回项的内容
	 * index:项的位置
	 */
	@Override
	public CharSequence getItemText(int index) {
		String address=  null;
		if (index >= 0 && index < addressList.size()) {
			AddressBean item = addressList.get(index);
			address = item.getAddress();
		}
		return address;
	}

	@Override
	public int getItemsCount() {
		return addressList.size();
	}
}
