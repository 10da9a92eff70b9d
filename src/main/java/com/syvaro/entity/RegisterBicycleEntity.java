/*
 * Gathers the values for registering one bicycle: owner identity and phone, two sets of region
 * IDs, address, install station, vehicle type, model and identifiers, picture values, purchase
 * time and place, insurance data, a contact name and phone, and client, source and area codes.
 * There is no constructor, so an instance starts empty and each value is filled through its
 * setter. The fields are declared below the accessors, which does not change behaviour.
 */
package com.syvaro.entity;

/**
 * 注册自行车实体类
 *
 */
public class RegisterBicycleEntity {
    /**
     * The authorization code and user ID are declared here; the remaining fields are declared at
     * the end of the class.
     */
    private String AuthorizationCode;
    private String UserID;
    public String getAuthorizationCode() {
        return AuthorizationCode;
    }
    public void setAuthorizationCode(String authorizationCode) {
        AuthorizationCode = authorizationCode;
    }
    public String getUserID() {
        return UserID;
    }
    public void setUserID(String userID) {
        UserID = userID;
    }
    public String getName() {
        return Name;
    }
    public void setName(String name) {
        Name = name;
    }
    public String getIDCard() {
        return IDCard;
    }
    public void setIDCard(String iDCard) {
        IDCard = iDCard;
    }
    public String getPhone() {
        return Phone;
    }
    public void setPhone(String phone) {
        Phone = phone;
    }
    public String getProvinceIDHj() {
        return ProvinceIDHj;
    }
    public void setProvinceIDHj(String provinceIDHj) {
        ProvinceIDHj = provinceIDHj;
    }
    public String getCityIDHj() {
        return CityIDHj;
    }
    public void setCityIDHj(String cityIDHj) {
        CityIDHj = cityIDHj;
    }
    public String getCountyIDHj() {
        return CountyIDHj;
    }
    public void setCountyIDHj(String countyIDHj) {
        CountyIDHj = countyIDHj;
    }
    public String getProvinceID() {
        return ProvinceID;
    }
    public void setProvinceID(String provinceID) {
        ProvinceID = provinceID;
    }
    public String getCityID() {
        return CityID;
    }
    public void setCityID(String cityID) {
        CityID = cityID;
    }
    public String getCountyID() {
        return CountyID;
    }
    public void setCountyID(String countyID) {
        CountyID = countyID;
    }
    public String getStreetID() {
        return StreetID;
    }
    public void setStreetID(String streetID) {
        StreetID = streetID;
    }
    public String getAddress() {
        return Address;
    }
    public void setAddress(String address) {
        Address = address;
    }
    public String getInstallStationNumber() {
        return InstallStationNumber;
    }
    public void setInstallStationNumber(String installStationNumber) {
        InstallStationNumber = installStationNumber;
    }
    public String getBicycleType() {
        return BicycleType;
    }
    public void setBicycleType(String bicycleType) {
        BicycleType = bicycleType;
    }
    public String getModel() {
        return Model;
    }
    public void setModel(String model) {
        Model = model;
    }
    public String getVIN() {
        return VIN;
    }
    public void setVIN(String vIN) {
        VIN = vIN;
    }
    public String getMotorNumber() {
        return MotorNumber;
    }
    public void setMotorNumber(String motorNumber) {
        MotorNumber = motorNumber;
    }
    public String getBatteryNumber() {
        return BatteryNumber;
    }
    public void setBatteryNumber(String batteryNumber) {
        BatteryNumber = batteryNumber;
    }
    public String getColor() {
        return Color;
    }
    public void setColor(String color) {
        Color = color;
    }
    public String getPrice() {
        return Price;
    }
    public void setPrice(String price) {
        Price = price;
    }
    public String getVehiclePic() {
        return VehiclePic;
    }
    public void setVehiclePic(String vehiclePic) {
        VehiclePic = vehiclePic;
    }
    public String getBrandPic() {
        return BrandPic;
    }
    public void setBrandPic(String brandPic) {
        BrandPic = brandPic;
    }
    public String getIDCardPIC() {
        return IDCardPIC;
    }
    public void setIDCardPIC(String iDCardPIC) {
        IDCardPIC = iDCardPIC;
    }
    public String getShoppingTime() {
        return ShoppingTime;
    }
    public void setShoppingTime(String shoppingTime) {
        ShoppingTime = shoppingTime;
    }
    public String getShoppingPoint() {
        return ShoppingPoint;
    }
    public void setShoppingPoint(String shoppingPoint) {
        ShoppingPoint = shoppingPoint;
    }
    /**
     * This is the only accessor pair here that uses int rather than String, and setIfBuyInsurance
     * accepts any int value with no check on its range.
     */
    public int getIfBuyInsurance() {
        return IfBuyInsurance;
    }
    public void setIfBuyInsurance(int ifBuyInsurance) {
        IfBuyInsurance = ifBuyInsurance;
    }
    public String getInsuranceCompany() {
        return InsuranceCompany;
    }
    public void setInsuranceCompany(String insuranceCompany) {
        InsuranceCompany = insuranceCompany;
    }
    public String getContactName() {
        return ContactName;
    }
    public void setContactName(String contactName) {
        ContactName = contactName;
    }
    public String getContactPhone() {
        return ContactPhone;
    }
    public void setContactPhone(String contactPhone) {
        ContactPhone = contactPhone;
    }
    public String getClientID() {
        return ClientID;
    }
    public void setClientID(String clientID) {
        ClientID = clientID;
    }
    public String getSourceType() {
        return SourceType;
    }
    public void setSourceType(String sourceType) {
        SourceType = sourceType;
    }
    public String getAreaCode() {
        return AreaCode;
    }
    public void setAreaCode(String areaCode) {
        AreaCode = areaCode;
    }
    /**
     * Apart from IfBuyInsurance, every field declared here starts as null, because the class has
     * no constructor or initialisers. Getters return null until the matching setter runs.
     */
    private String Name;
    private String IDCard;
    private String Phone;
    /**
     * The Hj-suffixed province, city and county IDs form a region set separate from ProvinceID,
     * CityID, CountyID and StreetID below, and only that second set goes down to street level. The
     * setters keep the two sets independent, and nothing checks that they agree.
     */
    private String ProvinceIDHj;
    private String CityIDHj;
    private String CountyIDHj;
    private String ProvinceID;
    private String CityID;
    private String CountyID;
    private String StreetID;
    private String Address;
    private String InstallStationNumber;
    private String BicycleType;
    private String Model;
    /**
     * VIN, motor and battery numbers are free text, and nothing here checks their length or
     * format.
     */
    private String VIN;
    private String MotorNumber;
    private String BatteryNumber;
    private String Color;
    /**
     * Price is kept as text, so no numeric format or range is enforced here.
     */
    private String Price;
    /**
     * The three picture values are plain Strings; the class holds whatever it is given and does
     * not read or check them.
     */
    private String VehiclePic;
    private String BrandPic;
    private String IDCardPIC;
    /**
     * Purchase time is also text, with no date format enforced by this class.
     */
    private String ShoppingTime;
    private String ShoppingPoint;
    /**
     * Starts at 0 rather than null, so a fresh object cannot tell an unset value from an explicit
     * 0.
     */
    private int IfBuyInsurance;
    private String InsuranceCompany;
    private String ContactName;
    private String ContactPhone;
    /**
     * Client ID, source type and area code close the record; like the rest, they are set one by
     * one and never validated.
     */
    private String ClientID;
    private String SourceType;
    private String AreaCode;
    
    
    
}
