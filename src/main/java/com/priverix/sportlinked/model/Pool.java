/*
 * Identifies a competition pool by union id and pool id, which together form its cache id and
 * decide equality. It also carries a name, class name, sort order and competition kind. It can be
 * passed through a Bundle, maps its kind to a localized label, and starts the request for its
 * competition data through fromServer.
 */
package com.priverix.sportlinked.model;

import android.content.Context;
import android.os.Bundle;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.PoolAsync;

import java.io.Serializable;

public class Pool implements DataOwner, HasUnionId, Serializable, Comparable<Pool> {

	private static final long serialVersionUID = -2804644879144240887L;

	private int poolId;
	private String unionId;
	private String poolName;
	private String className;
	private int sortOrder;
	private String competitionKind;

	public Pool(String unionId, int poolId, String poolName, String className, int sortOrder, String competitionKind) {
		this.poolId = poolId;
		this.unionId = unionId;
		this.poolName = poolName;
		this.className = className;
		this.sortOrder = sortOrder;
		this.competitionKind = competitionKind;
	}

	/**
	 * Stores this object in serialized form under the key "pool"; fromBundle reads the same key
	 * back.
	 */
	public Bundle asBundle() {
		Bundle b = new Bundle();
		b.putSerializable("pool", this);
		return b;
	}

	/**
	 * @return the poolId
	 */
	public int getPoolId() {
		return poolId;
	}

	/**
	 * @return the unionId
	 */
	@Override
	public String getUnionId() {
		return unionId;
	}

	/**
	 * @return the poolName
	 */
	public String getPoolName() {
		return poolName;
	}

	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Any kind not listed, including null, maps to the unknown-kind string.
	 */
	public String getCompetitionKindName(Context context) {
		if("TROPHY_COMPETITION".equals(competitionKind)) {
			return context.getString(R.string.trophy);
		} else if("FRIENDLY_COMPETITION".equals(competitionKind)) {
			return context.getString(R.string.friendly);
		} else if("POST_COMPETITION".equals(competitionKind)) {
			return context.getString(R.string.post_competition);
		} else if("DEFAULT_COMPETITION".equals(competitionKind)) {
			return context.getString(R.string.competition);
		} else if("YOUTH_COMPETITION".equals(competitionKind)) {
			return context.getString(R.string.youth_competition);
		} else if("EUROPEAN_COMPETITION".equals(competitionKind)) {
			return context.getString(R.string.european_competition);
		} else if("FOREIGN_COMPETITION".equals(competitionKind)) {
			return context.getString(R.string.foreign_competition);
		} else {
			return context.getString(R.string.unknown_competitionkind);
		}
	}

	@Override
	public void fromServer(Context context, Cache.CacheType cacheType, Async.WebserviceListener listener) {
		// Only the CompetitionDataForPool cache type starts a request; other types do nothing.
		if (cacheType == Cache.CacheType.CompetitionDataForPool) {
			PoolAsync.getCompetitionDataForPool(context, this, listener);
		}
	}

	@Override
	public String getCacheId() {
		// For example, union "U" and pool 12 give "U-12".
		return unionId + "-" + poolId;
	}

	public static Pool fromBundle(Bundle b) {
		return (Pool) b.getSerializable("pool");
	}

	@Override
	public int compareTo(Pool another) {
		// Orders pools by ascending sortOrder: 3 against 5 gives -2, so the first sorts earlier.
		return this.sortOrder - another.sortOrder;
	}

	@Override
	public boolean equals(Object o) {
		// Two pools with the same union and pool id are equal even if their name or sort order
		// differ, matching hashCode; a non-Pool falls back to Object's identity check.
		if (o instanceof Pool) {
			return this.getCacheId().equals(((Pool) o).getCacheId());
		} else {
			return super.equals(o);
		}
	}

	@Override
	public int hashCode() {
		return getCacheId().hashCode();
	}

	public boolean isDefaultCompetition() {
		return "DEFAULT_COMPETITION".equals(competitionKind);
	}
}
