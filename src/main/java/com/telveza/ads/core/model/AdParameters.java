/*
 * Carries the immutable settings for one ad request: publisher, app, placement and affiliate ids,
 * targeting data, size, orientation, market and campaign info. It converts them to and from a
 * Parcel and a Bundle, and into flat string maps for requests and tracking. Instances come from
 * AdParametersBuilder through create, from fromBundle, or from a Parcel through
 * AdParametersCreator. sign hashes a base string together with a per-instance key derived from the
 * four ids and caches that key.
 */
package com.telveza.ads.core.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class AdParameters implements Parcelable, Serializable, Cloneable {

	private final String publisherId;
	private final String appKey;

	private final String placementKey;
	private final String affId;
	private final int age;
	private final Gender gender;
	private final Double latitude;
	private final Double longitude;
    private final String market;

	private final boolean debug;
	private final boolean scaleToFit;

	private final AdSize size;
	private final Orientation orientation;

    private final String adType;
    private final String campaign;
    private final String createdDate;

	private final int step;

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts and corrupts every later field.
	 */
	AdParameters(final Parcel parcel) {
		publisherId = parcel.readString();
		appKey = parcel.readString();
		placementKey = parcel.readString();
		affId = parcel.readString();
		age = parcel.readInt();
		// gender and orientation travel as enum names, so valueOf needs the exact name that
		// writeToParcel wrote.
		gender = Gender.valueOf(parcel.readString());

		// Missing coordinates were written as NaN and come back as null.
		double coordinate = parcel.readDouble();
		latitude = Double.isNaN(coordinate) ? null : coordinate;
		coordinate = parcel.readDouble();
		longitude = Double.isNaN(coordinate) ? null : coordinate;

		size = (AdSize) parcel.readSerializable();

		debug = parcel.readInt() != 0;
		scaleToFit = parcel.readInt() != 0;

		orientation = Orientation.valueOf(parcel.readString());
		market = parcel.readString();
        adType = parcel.readString();
        campaign = parcel.readString();
        createdDate = parcel.readString();

		step = parcel.readInt();
	}

	private AdParameters(final String publisherId, final String appKey,
                         final String placementKey, final String affId,
                         final int age, final Gender gender,
                         final Double latitude, final Double longitude,
                         final AdSize size, final boolean debug,
                         final boolean scaleToFit, final Orientation orientation,
                         final String market, final String adType,
                         final String campaign, final String createdDate,
                         final int step) {
		this.publisherId = publisherId;
		this.appKey = appKey;
		this.placementKey = placementKey;
		this.affId = affId;
		this.age = age;
		this.gender = gender;
		this.latitude = latitude;
		this.longitude = longitude;
		this.size = size;
		this.debug = debug;
		this.scaleToFit = scaleToFit;
		this.orientation = orientation;
		this.market = market;
        this.adType = adType;
        this.campaign = campaign;
        this.createdDate = createdDate;
		this.step = step;
	}

	/**
	 * Missing latitude or longitude come back as NaN and become null, and absent age, gender,
	 * debug and scaleToFit default to 0, UNKNOWN and false. step is not read, so it stays at the
	 * builder's 0. build() throws IllegalArgumentException if publisherId, appKey or affId is
	 * absent.
	 */
	public static AdParameters fromBundle(final Bundle arguments) {
		double coordinate = arguments.getDouble("latitude", Double.NaN);
		final Double lat = Double.isNaN(coordinate) ? null : coordinate;
		coordinate = arguments.getDouble("longitude", Double.NaN);
		final Double lon = Double.isNaN(coordinate) ? null : coordinate;

		final AdParametersBuilder builder = new AdParametersBuilder();
		builder.publisherId(arguments.getString("publisherId"))
				.appKey(arguments.getString("appKey"))
				.placementKey(arguments.getString("placementKey"))
				.affId(arguments.getString("affId"))
				.age(arguments.getInt("age", 0))
				.gender(Gender.valueOf(arguments.getString("gender", Gender.UNKNOWN.name())))
				.latitude(lat).longitude(lon)
				.size((AdSize) arguments.getSerializable("size"))
				.debug(arguments.getBoolean("debug", false))
				.scaleToFit(arguments.getBoolean("scaleToFit", false))
				.orientation((Orientation) arguments.getSerializable("orientation"))
				.market(arguments.getString("market"))
                .adType(arguments.getString("ad_type"))
                .campaign(arguments.getString("campaign"))
                .createdDate(arguments.getString("created_date"));
        return builder.build();
	}

	public static AdParameters create(final String publisherId,
                                      final String appKey, final String placementKey,
                                      final String affId, final int age, final Gender gender,
                                      final Double latitude, final Double longitude,
                                      final AdSize size, final boolean debug,
                                      final boolean scaleToFit, final Orientation orientation,
                                      final String market, final String adType,
                                      final String campaign, final String createdDate,
                                      final int step) {
		return new AdParameters(publisherId, appKey, placementKey, affId, age,
				gender, latitude, longitude, size, debug, scaleToFit,
                orientation, market, adType, campaign, createdDate, step);
	}

    /**
     * Hashes the string's bytes with SHA-256 and renders each byte as two lowercase hex digits,
     * giving 64 characters. Masking with 0xFF turns a signed byte such as -1 into 255 ("ff"), and
     * values below 0x10 get a leading zero, so 10 becomes "0a". Returns null if the algorithm is
     * unavailable.
     */
    private static String sha256Hex(final String str) {
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-256");
			md.update(str.getBytes());
			final byte[] mb = md.digest();
			final StringBuilder buffer = new StringBuilder();
			for (final byte element : mb) {
				if ((element & 0xFF) < 0x10) {
					buffer.append("0").append(Integer.toHexString(element & 0xFF));
				} else {
					buffer.append(Integer.toHexString(element & 0xFF));
				}
			}
			return buffer.toString();
		} catch (final NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

    public final String getMarket() {
		return market;
	}

    /**
     * Filled lazily by sign and reused afterwards. It is not written to the Parcel or Bundle, so
     * copies made that way recompute it, while clone carries it along.
     */
    private String cachedKey = null;

    /**
     * On first use this builds the key from publisherId, appKey, placementKey and affId. Each id
     * is prefixed with "%", URL-safe Base64 encodes without wrapping, and the concatenation is
     * replaced by its SHA-256 hex when hashing works. All four ids must be non-null here.
     * synchronized keeps concurrent first calls from racing on cachedKey.
     */
    public final synchronized String sign(final String base) {
		if (cachedKey == null) {
			final StringBuilder sb = new StringBuilder();
			sb.append("%").append(Base64.encodeToString(publisherId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
			sb.append("%").append(Base64.encodeToString(appKey.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
			sb.append("%").append(Base64.encodeToString(placementKey.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
			sb.append("%").append(Base64.encodeToString(affId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
			cachedKey = sb.toString();
			final String keyHex = sha256Hex(cachedKey);
			if (keyHex != null) {
				cachedKey = keyHex;
			}
		}
		// The result is the SHA-256 hex of base64url(base) followed by the cached key; if hashing
		// is unavailable, the unhashed concatenation is returned instead.
		final String bhash = Base64.encodeToString(base.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) + cachedKey;
		final String shash = sha256Hex(bhash);
		return shash == null ? bhash : shash;
	}

    public final String getAdType() {
        return adType;
    }

    public final String getCampaign() {
        return campaign;
    }

    /**
     * Object.clone makes a shallow field copy. Because the class implements Cloneable, the catch
     * branch is not reached.
     */
    @Override
	public Object clone() {
		try {
			return super.clone();
		} catch (final CloneNotSupportedException e) {
			return null;
		}
	}

    public final String getCreatedDate() {
        return createdDate;
    }

    /**
     * No flags are reported, since writeToParcel writes only plain values and serializables.
     */
    @Override
	public int describeContents() {
		return 0;
	}

    public final AdSize getSize() {
		return size;
	}

		public final String getPublisherId() {
		return publisherId;
	}

		public final String getAffId() {
		return affId;
	}

		public final String getAppKey() {
		return appKey;
	}

		public final String getPlacementKey() {
		return placementKey;
	}

		public final Gender getGender() {
		return gender;
	}

		public final Double getLatitude() {
		return latitude;
	}

		public final Double getLongitude() {
		return longitude;
	}

		public final int getAge() {
		return age;
	}

		public final Orientation getOrientation() {
		return orientation;
	}

		public final int getStep() {
		return step;
	}

		public final boolean isScaleToFit() {
		return scaleToFit;
	}

		public final boolean isDebug() {
		return debug;
	}

		/**
		 * True only when both coordinates are set; the maps below add lat and lon only in that
		 * case.
		 */
		public final boolean hasCoordinates() {
		return latitude != null && longitude != null;
	}

		/**
		 * Uses the same keys fromBundle reads. Null coordinates are left out so fromBundle's NaN
		 * default turns them back into null. step is not stored.
		 */
		public final Bundle toBundle() {
		final Bundle bundle = new Bundle();
		bundle.putString("publisherId", publisherId);
		bundle.putString("appKey", appKey);
		bundle.putString("placementKey", placementKey);
		bundle.putString("affId", affId);
		bundle.putInt("age", age);
		bundle.putString("gender", gender.name());
		if (latitude != null) {
			bundle.putDouble("latitude", latitude);
		}
		if (longitude != null) {
			bundle.putDouble("longitude", longitude);
		}
		bundle.putSerializable("size", size);
		bundle.putBoolean("debug", debug);
		bundle.putBoolean("scaleToFit", scaleToFit);
		bundle.putSerializable("orientation", orientation);
		bundle.putString("market", market);
        bundle.putString("ad_type", adType);
        bundle.putString("campaign", campaign);
        bundle.putString("created_date", createdDate);
		return bundle;
	}

		/**
		 * Builds the request parameters. size must be non-null; nullable strings such as market or
		 * campaign go in as null values. Optional entries appear only when set: both coordinates,
		 * age above 0, a known gender and a known orientation. Any gender other than MALE maps to
		 * "female", and any orientation other than LANDSCAPE maps to "portrait".
		 */
		public final Map<String, String> toParamMap() {
		final Map<String, String> map = new HashMap<String, String>();
		map.put("aff", affId);
		map.put("pub", publisherId);
		map.put("app", appKey);
		map.put("placement", placementKey);
		map.put("ad_width", Integer.toString(size.getWidth()));
		map.put("ad_height", Integer.toString(size.getHeight()));
        map.put("market", market);
        map.put("ad_type", adType);
        map.put("step", Integer.toString(step));

        map.put("campaign", campaign);
        map.put("created_date", createdDate);

        if ((latitude != null) && (longitude != null)) {
			map.put("lat", Double.toString(latitude));
			map.put("lon", Double.toString(longitude));
		}
		if (age > 0) {
			map.put("age", Integer.toString(age));
		}
		if (gender != Gender.UNKNOWN) {
			map.put("gender", (gender == Gender.MALE ? "male" : "female"));
		}

		if (orientation != Orientation.UNKNOWN) {
			map.put("orientation",
                    orientation == Orientation.LANDSCAPE ? "landscape"
                            : "portrait");
		}
		return map;
	}

	/**
	 * Same keys and rules as toParamMap except that step is not included.
	 */
	public final Map<String, String> toTrackingMap() {
		final Map<String, String> map = new HashMap<String, String>();
		map.put("aff", affId);
		map.put("pub", publisherId);
		map.put("app", appKey);
		map.put("placement", placementKey);
		map.put("ad_width", Integer.toString(size.getWidth()));
		map.put("ad_height", Integer.toString(size.getHeight()));

        map.put("market", market);
        map.put("ad_type", adType);

        map.put("campaign", campaign);
        map.put("created_date", createdDate);

        if ((latitude != null) && (longitude != null)) {
			map.put("lat", Double.toString(latitude));
			map.put("lon", Double.toString(longitude));
		}
		if (age > 0) {
			map.put("age", Integer.toString(age));
		}
		if (gender != Gender.UNKNOWN) {
			map.put("gender", (gender == Gender.MALE ? "male" : "female"));
		}
		if (orientation != Orientation.UNKNOWN) {
			map.put("orientation",
                    orientation == Orientation.LANDSCAPE ? "landscape"
                            : "portrait");
		}
		return map;
	}


    /**
     * Android locates a Parcelable's creator through this public static field, which must be named
     * CREATOR.
     */
    public final static Creator<AdParameters> CREATOR = new AdParametersCreator();

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(publisherId);
		dest.writeString(appKey);
		dest.writeString(placementKey);
		dest.writeString(affId);
		dest.writeInt(age);
		// gender and orientation must be non-null here, since name() is called on both.
		dest.writeString(gender.name());

		// A null coordinate is written as NaN because Parcel has no nullable double.
		dest.writeDouble(latitude == null ? Double.NaN : latitude);
		dest.writeDouble(longitude == null ? Double.NaN : longitude);
		dest.writeSerializable(size);
		dest.writeInt(debug ? 1 : 0);
		dest.writeInt(scaleToFit ? 1 : 0);
		dest.writeString(orientation.name());
		dest.writeString(market);
        dest.writeString(adType);
        dest.writeString(campaign);
        dest.writeString(createdDate);
		dest.writeInt(step);
	}
}
