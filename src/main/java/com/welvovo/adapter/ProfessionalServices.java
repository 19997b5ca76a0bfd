/*
 * Lists the services in ProfessionalDetail.serviceList as checkable rows and shows a group heading
 * above the first row of each run of services that share a group id. The constructor turns
 * Common.selectedServices, a list of index strings into Common.professionalServiceList, into the
 * static selectedServiceIds, and it precomputes which positions start a group. Each bind forces
 * services whose ids are still in selectedServiceIds to checked. Unchecking a box writes the flag
 * into the service and drops its id, so that service is not forced back on. Tapping anywhere on a
 * row toggles its checkbox, which runs the same listener.
 */
package com.welvovo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welvovo.R;
import com.welvovo.common.Common;
import com.welvovo.professional.ProfessionalDetail;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class ProfessionalServices extends BaseAdapter {

	Context context;
	/**
	 * One entry per service position, true where the group id differs from the previous row's; for
	 * example, group ids 1,1,2,1 mark the second row false and the third and fourth true, so a
	 * group split by another group shows its heading twice.
	 */
	ArrayList<Boolean> isGroupStart;
	/**
	 * Static, so each new adapter replaces it and every instance shares it; it holds service ids,
	 * not list indices.
	 */
	static ArrayList<String> selectedServiceIds;

	public ProfessionalServices(Context context) {
		this.context = context;
		selectedServiceIds = new ArrayList<String>();
		for (int i = 0; i < Common.selectedServices.size(); i++) {
			// selectedServices holds indices into Common.professionalServiceList as strings. A non-numeric entry
			// throws from the constructor.
			selectedServiceIds.add(Common.professionalServiceList.get(Integer.parseInt(Common.selectedServices.get(i))).getServiceId());
		}
		isGroupStart = new ArrayList<Boolean>(ProfessionalDetail.serviceList.size());
		String mGroupId = "";
		for (int i = 0; i < ProfessionalDetail.serviceList.size(); i++) {
			if (ProfessionalDetail.serviceList.get(i).getGroupServiceId().equals(mGroupId))
				isGroupStart.add(i, false);
			else {
				mGroupId = ProfessionalDetail.serviceList.get(i).getGroupServiceId();
				isGroupStart.add(i, true);
			}
		}
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and the recycled view is ignored, so the listeners
		// and checkbox state are always applied to a fresh view.
		View view = inflater.inflate(R.layout.list_professional_services, null);
		try {
			TextView tvServiceName = (TextView) view.findViewById(R.id.tvServiceName);
			TextView tvPrize = (TextView) view.findViewById(R.id.tvPrize);
			CheckBox cbChecked = (CheckBox) view.findViewById(R.id.cbChecked);
			TextView tvGroupServiceName = (TextView) view.findViewById(R.id.tvGroupServiceName);
			// The heading is made visible only at group starts; its text comes from
			// getServiceGroupName, which needs the group id to parse as an integer.
			if (isGroupStart.get(position)) {
				tvGroupServiceName.setText(getServiceGroupName(Integer.parseInt(ProfessionalDetail.serviceList.get(position).getGroupServiceId())));
				tvGroupServiceName.setVisibility(View.VISIBLE);
			}

			// Service Name
			tvServiceName.setText(ProfessionalDetail.serviceList.get(position).getServiceName());
			// Service price and time
			tvPrize.setText(context.getResources().getString(R.string.unicode_pound) + ProfessionalDetail.serviceList.get(position).getServicePrize() + " for " + ProfessionalDetail.serviceList.get(position).getServiceTime() + " minutes");

			// Services whose ids are still in selectedServiceIds are forced to checked on every bind.
			for (int i = 0; i < selectedServiceIds.size(); i++) {
				if (selectedServiceIds.get(i).equals(ProfessionalDetail.serviceList.get(position).getServiceId())) {
					ProfessionalDetail.serviceList.get(position).setChecked(true);
				}
			}

			// The checkbox is checked before its listener is attached, so this initial check does
			// not run onCheckedChanged.
			if (ProfessionalDetail.serviceList.get(position).isChecked())
				cbChecked.setChecked(true);

			cbChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The checked flag is stored on the service object, so it survives the row
					// being rebuilt on the next getView call.
					ProfessionalDetail.serviceList.get(position).setChecked(isChecked);
					// If service is unchecked remove it from ids list so access can be given further
					if (!isChecked) {
						for (int i = 0; i < selectedServiceIds.size(); i++) {
							if (selectedServiceIds.get(i).equals(ProfessionalDetail.serviceList.get(position).getServiceId())) {
								selectedServiceIds.remove(i);
							}
						}
					}

				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v != null) {
						// Setting the box in code fires its change listener, so a row tap updates
						// the service exactly as tapping the box does.
						CheckBox cbChecked = (CheckBox) v.findViewById(R.id.cbChecked);

						cbChecked.setChecked(!cbChecked.isChecked());
					}
				}
			});
		}
		catch (Exception e) {
			String requestMethod = "ProfessionalServices > getView";
			String requestUrl = "";
			String requestData = "";
			String responseData = "";
			Common.sendException(context, e, requestUrl, requestMethod, requestData, responseData);

		}

		return view;
	}

	public class Holder {
		TextView tvServiceName, tvPrize, tvGroupServiceName;
		CheckBox cbChecked;

		public Holder(View row) {
			tvServiceName = (TextView) row.findViewById(R.id.tvServiceName);
			tvPrize = (TextView) row.findViewById(R.id.tvPrize);
			cbChecked = (CheckBox) row.findViewById(R.id.cbChecked);
			tvGroupServiceName = (TextView) row.findViewById(R.id.tvGroupServiceName);

		}
	}

	/**
	 * Maps group ids 1 to 9 to fixed heading names; any other id gives an empty heading.
	 */
	private String getServiceGroupName(int mId) {
		String mServiceGroupName = "";
		switch (mId) {
			case 1:
				mServiceGroupName = "Hair";
				break;
			case 2:
				mServiceGroupName = "Makeup";
				break;
			case 3:
				mServiceGroupName = "Nails";
				break;
			case 4:
				mServiceGroupName = "Eyes";
				break;
			case 5:
				mServiceGroupName = "Face";
				break;
			case 6:
				mServiceGroupName = "Threading";
				break;
			case 7:
				mServiceGroupName = "Massage";
				break;
			case 8:
				mServiceGroupName = "Tan";
				break;
			case 9:
				mServiceGroupName = "Waxing";
				break;
			default:
				break;
		}

		return mServiceGroupName;
	}

	@Override
	public int getCount() {
		return ProfessionalDetail.serviceList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the service object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
