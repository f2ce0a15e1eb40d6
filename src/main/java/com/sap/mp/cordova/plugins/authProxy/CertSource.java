package com.sap.mp.cordova.plugins.authProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CertSource wraps a JSONObject describing where a client certificate comes from,
 * and implements equals/hashCode over its fields.
 */
public class CertSource {

	static final String CERT_FROM_FILE = "FILE";
	static final String CERT_FROM_SYSTEM = "SYSTEM";
	static final String CERT_FROM_LOGON_MANAGER = "LOGON";
	static final String CERT_ALL_PURPOSE_MANAGER = "ALL_PURPOSE";
	
	/**
	 * These are the JSON keys read by the getters below.
	 */
	static final String CERT_SOURCE = "Source";
	static final String CERT_PATH = "Path";
	static final String CERT_PASSWORD = "Password";
	static final String CERT_KEY = "CertificateKey";
	static final String CERT_CN = "CN";
	static final String CERT_CHALLENGE = "ChallengeCode";
	static final String CERT_APP_ID = "AppID";

	private JSONObject _jsonObject;
	/**
	 * A null JSON object gives a null CertSource, not an exception.
	 */
	public static CertSource create(JSONObject jso) throws AuthProxyException {
		if (jso == null) {
			return null;
		}
		return new CertSource(jso);
	}

	
	private CertSource( JSONObject jso) throws AuthProxyException {
		_jsonObject = jso;
	}

	private String getStringFromJSONObject(String name) {
		try {
			// A missing key, or one that cannot be read as a string, gives null rather than
			// throwing.
			return _jsonObject.getString(name);
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {

		// Compares source, path, password, key, CN and challenge code; the app ID is not compared.
		if (!(o instanceof CertSource)) {
			return false;
		}

		CertSource rightHandObject = (CertSource) o;
		// compare each of the fields defined here
		String field = getCertSourceType(this);
		String rhoField = getCertSourceType(rightHandObject);
		if (!compareField(field, rhoField))
			return false;

		field = getCertPath(this);
		rhoField = getCertPath(rightHandObject);
		if (!compareField(field, rhoField))
			return false;

		field = getCertPassword(this);
		rhoField = getCertPassword(rightHandObject);
		if (!compareField(field, rhoField))
			return false;

		field = getCertAlias(this);
		rhoField = getCertAlias(rightHandObject);
		if (!compareField(field, rhoField))
			return false;

		field = getCertCN(this);
		rhoField = getCertCN(rightHandObject);
		if (!compareField(field, rhoField))
			return false;

		field = getCertChallengeCode(this);
		rhoField = getCertChallengeCode(rightHandObject);
		if (!compareField(field, rhoField))
			return false;

		return true;
	}

	/**
	 * Specialized method for comparing two String fields that might be null
	 * @param s1
	 * @param s2
	 * @return true if the two string specified are equal, even if both are null
	 */
	private static boolean compareField(String s1, String s2) {
		// Two null fields count as equal.
		if (s1 != null) {
			return s1.equals(s2);
		}
		// else
		return (s2 == null);
	}

	/**
	 * Returns the hash codes of fields used in the equals implementation
	 */
	@Override
	public int hashCode() {
		// Product of the hashes of the same fields equals uses, so equal objects hash the same. A
		// zero product is reset to 1 so later fields still count, e.g. a field hashing to 0 leaves
		// the result at 1.
		int result = 1;

		// multiply the hash code of each field defined here
		String field = getCertSourceType(this);
		if (field != null) {
			result *= field.hashCode();
			if (result == 0)
				result = 1;
		}

		field = getCertPath(this);
		if (field != null) {
			result *= field.hashCode();
			if (result == 0)
				result = 1;
		}

		field = getCertPassword(this);
		if (field != null) {
			result *= field.hashCode();
			if (result == 0)
				result = 1;
		}

		field = getCertAlias(this);
		if (field != null) {
			result *= field.hashCode();
			if (result == 0)
				result = 1;
		}

		field = getCertCN(this);
		if (field != null) {
			result *= field.hashCode();
			if (result == 0)
				result = 1;
		}

		field = getCertChallengeCode(this);
		if (field != null) {
			result *= field.hashCode();
			if (result == 0)
				result = 1;
		}

		return result;
		}	
	
	static String getCertSourceType(CertSource cs) {
		return getCertSourceProperty(cs, CERT_SOURCE);
	}

	static String getCertPath(CertSource cs) {
		return getCertSourceProperty(cs, CERT_PATH);
	}

	static String getCertPassword(CertSource cs) {
		return getCertSourceProperty(cs, CERT_PASSWORD);
	}

	static String getCertAlias(CertSource cs) {
		return getCertSourceProperty(cs, CERT_KEY);
	}

	static String getCertCN(CertSource cs) {
		return getCertSourceProperty(cs, CERT_CN);
	}

	static String getCertChallengeCode(CertSource cs) {
		return getCertSourceProperty(cs, CERT_CHALLENGE);
	}

	static String getCertAppID(CertSource cs) {
		return getCertSourceProperty(cs, CERT_APP_ID);
	}

	/**
	 * Reads a string property of the given CertSource.
	 * @param cs
	 * @param propertyName
	 * @return the property value, or null if cs is null or the property is missing
	 */
	private static String getCertSourceProperty(CertSource cs, String propertyName) {

		if (cs == null) {
			return null;
		}

		return cs.getStringFromJSONObject(propertyName);
	}


}
