/*
 * Lists member roles, each tied to a string resource id, and maps a role name back to its
 * constant.
 */
package com.priverix.sportlinked.constants;

import com.priverix.sportlinked.R;

public enum Role
{
	PLAYER_DEFAULT(R.string.role_player_default),
	COACHING_STAFF(R.string.role_coaching_staff),
	MEDICAL_STAFF(R.string.role_medical_staff),
	OTHER_STAFF(R.string.role_other_staff),
	NONPLAYER(R.string.role_nonplayer),;

	private int textId;

	private Role(int textId)
	{
		this.textId = textId;
	}

	/**
	 * Exact, case-sensitive match on name(); returns null on no match, and a null code throws
	 * NullPointerException.
	 */
	public static Role fromCode(String code)
	{
		for (Role r : values())
		{
			if (code.equals(r.name()))
			{
				return r;
			}
		}

		return null;
	}

	public int getTextId()
	{
		return textId;
	}
}
