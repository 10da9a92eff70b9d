/*
 * Holds one bicycle's descriptive fields as strings plus an int _Evaluated, filled by an
 * eleven-argument constructor and exposed through getters and setters with no validation. The
 * constructor takes status ninth, between _AreaCode and _Number, rather than in declaration order,
 * so callers must follow the parameter list and not the field list. With ten adjacent String
 * parameters, a misordered call still compiles.
 */
package com.syvaro.entity;

public class BicycleEntity {
	private String _ID;
	private String status;
	private String _ImageUrl;
	private String _Model;
	private String _Color;
	private String _RegisterPoliceName;
	/**
	 * Kept as text, so no date format is enforced here.
	 */
	private String _InstallTime;
	/**
	 * A string rather than a boolean; this class defines no accepted values for it.
	 */
	private String _IsDefaultBicycle;
	private String _AreaCode;
	private String _Number;
	/**
	 * An int flag with no range check.
	 */
	private int _Evaluated;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Parameter order: _ID, _ImageUrl, _Model, _Color, _RegisterPoliceName, _InstallTime,
	 * _IsDefaultBicycle, _AreaCode, status, _Number, _Evaluated.
	 */
	public BicycleEntity(String _ID, String _ImageUrl, String _Model, String _Color, String _RegisterPoliceName,
			String _InstallTime, String _IsDefaultBicycle, String _AreaCode, String status, String _Number,
			int _Evaluated) {
		super();
		this._ID = _ID;
		this._ImageUrl = _ImageUrl;
		this._Model = _Model;
		this._Color = _Color;
		this._RegisterPoliceName = _RegisterPoliceName;
		this._InstallTime = _InstallTime;
		this._IsDefaultBicycle = _IsDefaultBicycle;
		this._AreaCode = _AreaCode;
		this.status = status;
		this._Number = _Number;
		this._Evaluated = _Evaluated;
	}

	public String get_ID() {
		return _ID;
	}

	public void set_ID(String _ID) {
		this._ID = _ID;
	}

	public String get_ImageUrl() {
		return _ImageUrl;
	}

	public void set_ImageUrl(String _ImageUrl) {
		this._ImageUrl = _ImageUrl;
	}

	public String get_Model() {
		return _Model;
	}

	public void set_Model(String _Model) {
		this._Model = _Model;
	}

	public String get_Color() {
		return _Color;
	}

	public void set_Color(String _Color) {
		this._Color = _Color;
	}

	public String get_RegisterPoliceName() {
		return _RegisterPoliceName;
	}

	public void set_RegisterPoliceName(String _RegisterPoliceName) {
		this._RegisterPoliceName = _RegisterPoliceName;
	}

	public String get_InstallTime() {
		return _InstallTime;
	}

	public void set_InstallTime(String _InstallTime) {
		this._InstallTime = _InstallTime;
	}

	public String get_IsDefaultBicycle() {
		return _IsDefaultBicycle;
	}

	public void set_IsDefaultBicycle(String _IsDefaultBicycle) {
		this._IsDefaultBicycle = _IsDefaultBicycle;
	}

	public String get_AreaCode() {
		return _AreaCode;
	}

	public void set_AreaCode(String _AreaCode) {
		this._AreaCode = _AreaCode;
	}

	public String get_Number() {
		return _Number;
	}

	public void set_Number(String _Number) {
		this._Number = _Number;
	}

	public int get_Evaluated() {
		return _Evaluated;
	}

	public void set_Evaluated(int _Evaluated) {
		this._Evaluated = _Evaluated;
	}

}
