/*
 * Binds a Transfer into a card with three parts: the club it comes from, the club it goes to and
 * the union. Each part shows a status icon and opens a dialog with its status text and remarks
 * when tapped. The card also shows the sport, start and creation dates, the sticky flag and any
 * dispensations. The details block is hidden once all three statuses are APPROVED.
 */
package com.priverix.sportlinked.viewholder;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.Transfer;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.Util;

public class TransferViewHolder extends RecyclerView.ViewHolder {
	/**
	 * Wraps a view that has already been inflated.
	 */
	public TransferViewHolder(View parent) {
		super(parent);
	}
	
	public TransferViewHolder(ViewGroup parent) {
		super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_transfer, parent, false));
	}

	public void fillWith(final Transfer transfer, boolean filterName) {
		((TextView)itemView.findViewById(R.id.sport_id)).setText(transfer.getSportDescription());
		((TextView)itemView.findViewById(R.id.date)).setText(DateUtil.getFormattedBirthDay(transfer.getStartDate()));

		// Casts the item view's context to Activity, so the view must be inflated with an activity
		// context.
		transfer.getFrom().fillImageView((Activity)itemView.getContext(), (ImageView)itemView.findViewById(R.id.from_club_logo), filterName);
		((TextView)itemView.findViewById(R.id.from_club_name)).setText(transfer.getFrom().getClubName());
		
		TextView fromCity = ((TextView)itemView.findViewById(R.id.from_club_city));
		fromCity.setText(transfer.getFrom().getCity());
		
		// Non-empty remarks replace the city in the same field; a city of "A" with remarks "B"
		// shows "B".
		if(!Util.isEmpty(transfer.getFromRemarks())) {
			fromCity.setText(transfer.getFromRemarks());
		}

		itemView.findViewById(R.id.from_container).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null remarks appear as "-" in the dialog, while empty remarks appear as blank.
				// An unknown status gives blank status text.
				new AlertDialog.Builder(itemView.getContext()).setTitle(transfer.getFrom().getClubName()).setMessage(
						itemView.getContext().getString(R.string.transfer_detail_format, 
								getStatusText(itemView.getContext(), transfer.getFromStatusId()), 
								transfer.getFromRemarks() == null ? "-" : transfer.getFromRemarks())
						).setPositiveButton(android.R.string.ok, null).create().show();
			}
		});
		// Checked after both setText calls, so the field is hidden only when the city and the
		// remarks are both empty.
		fromCity.setVisibility(Util.isEmpty(fromCity.getText().toString()) ? View.GONE : View.VISIBLE);

		setStatusIcon((ImageView)itemView.findViewById(R.id.from_status), transfer.getFromStatusId());
		
		// The destination side repeats the same steps as the origin side above.
		transfer.getTo().fillImageView((Activity)itemView.getContext(), (ImageView)itemView.findViewById(R.id.to_club_logo), filterName);
		((TextView)itemView.findViewById(R.id.to_club_name)).setText(transfer.getTo().getClubName());
		
		TextView toCity = ((TextView)itemView.findViewById(R.id.to_club_city));
		toCity.setText(transfer.getTo().getCity());

		if(!Util.isEmpty(transfer.getToRemarks())) {
			toCity.setText(transfer.getToRemarks());
		}

		itemView.findViewById(R.id.to_container).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(itemView.getContext()).setTitle(transfer.getTo().getClubName()).setMessage(
						itemView.getContext().getString(R.string.transfer_detail_format, 
								getStatusText(itemView.getContext(), transfer.getToStatusId()), 
								transfer.getToRemarks() == null ? "-" : transfer.getToRemarks())
						).setPositiveButton(android.R.string.ok, null).create().show();
			}
		});
		toCity.setVisibility(Util.isEmpty(toCity.getText().toString()) ? View.GONE : View.VISIBLE);
		
		setStatusIcon((ImageView)itemView.findViewById(R.id.to_status), transfer.getToStatusId());
		
		((ImageView)itemView.findViewById(R.id.union_logo)).setImageResource(Util.getLogoForUnion(transfer.getFrom().getUnionId()));
		((TextView)itemView.findViewById(R.id.union_name)).setText(transfer.getFrom().getUnionId());
		((TextView)itemView.findViewById(R.id.union_remarks)).setText(transfer.getUnionRemarks());
		((TextView)itemView.findViewById(R.id.union_remarks)).setVisibility(Util.isEmpty(transfer.getUnionRemarks()) ? View.GONE : View.VISIBLE);

		itemView.findViewById(R.id.union_container).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(itemView.getContext()).setTitle(transfer.getFrom().getUnionId()).setMessage(
						itemView.getContext().getString(R.string.transfer_detail_format, 
								getStatusText(itemView.getContext(), transfer.getUnionStatusId()), 
								transfer.getUnionRemarks() == null ? "-" : transfer.getUnionRemarks())
						).setPositiveButton(android.R.string.ok, null).create().show();
			}
		});
		
		// The union part uses the origin club's union id, both as the shown name and as the dialog
		// title.
		setStatusIcon((ImageView)itemView.findViewById(R.id.union_status), transfer.getUnionStatusId());
		((TextView)itemView.findViewById(R.id.create_date)).setText(DateUtil.getFormattedBirthDay(transfer.getCreateDate()));
		((TextView)itemView.findViewById(R.id.sticky_transfer)).setText(transfer.getSticky().equals("1") ? R.string.yes : R.string.no);

		// The container is hidden when there are no dispensations, but the text is still set.
		itemView.findViewById(R.id.dispensations_container).setVisibility(Util.isEmpty(transfer.getDispensations()) ? View.GONE : View.VISIBLE);
		((TextView)itemView.findViewById(R.id.dispensations)).setText(transfer.getDispensations());
		
		// Finalized only when the origin, destination and union statuses are all APPROVED; any
		// other status keeps the details visible.
		boolean finalized = transfer.getFromStatusId().equals("APPROVED") && transfer.getToStatusId().equals("APPROVED") && transfer.getUnionStatusId().equals("APPROVED");
		itemView.findViewById(R.id.transfer_details).setVisibility(!finalized ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * APPROVED gives a check on green and CONFIRM gives a question mark on yellow; any other id,
	 * such as REVOKED or DENIED, gives a cross on red. statusId must not be null.
	 */
	private void setStatusIcon(ImageView imageView, String statusId) {
		imageView.setImageResource(statusId.equals("APPROVED") ? R.drawable.check_large_light : (statusId.equals("CONFIRM") ? R.drawable.question_large_light : R.drawable.cross_large_light));
		imageView.setBackgroundResource(statusId.equals("APPROVED") ? R.drawable.circle_green : (statusId.equals("CONFIRM") ? R.drawable.circle_yellow : R.drawable.circle_red));
	}

	/**
	 * Maps the four known status ids to their strings and returns "" for any other id or null.
	 * Null cannot throw because the literal is the receiver of equals.
	 */
	private String getStatusText(Context context, String statusId) {
		if("APPROVED".equals(statusId)) {
			return context.getString(R.string.transfer_approved);
		}
		if("CONFIRM".equals(statusId)) {
			return context.getString(R.string.transfer_confirm);
		}
		if("REVOKED".equals(statusId)) {
			return context.getString(R.string.transfer_revoked);
		}
		if("DENIED".equals(statusId)) {
			return context.getString(R.string.transfer_denied);
		}

		return "";
	}
}
