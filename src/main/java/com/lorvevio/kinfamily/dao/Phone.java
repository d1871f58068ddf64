package com.lorvevio.kinfamily.dao;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Generated;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;

@Entity
public class Phone {

    @Id(assignable = true)
    private Long id;
    @Index
    private String contactId;
    private String countyCode;
    private String imageData;
    private String imageURL;
    private Integer isMember;
    private String memberName;
    private Integer newMember;
    private String normalizedNumber;
    private String number;
    private String numberType;
    private String recordId;
    private String registeredon;
    private Integer toBeDeleted;
    private Integer toBeInserted;
    private Integer toBeUpdated;

    @Generated(hash = 1004567953)
    public Phone(Long id, String contactId, String countyCode, String imageData,
                 String imageURL, Integer isMember, String memberName,
                 Integer newMember, String normalizedNumber, String number,
                 String numberType, String recordId, String registeredon,
                 Integer toBeDeleted, Integer toBeInserted, Integer toBeUpdated) {
        this.id = id;
        this.contactId = contactId;
        this.countyCode = countyCode;
        this.imageData = imageData;
        this.imageURL = imageURL;
        this.isMember = isMember;
        this.memberName = memberName;
        this.newMember = newMember;
        this.normalizedNumber = normalizedNumber;
        this.number = number;
        this.numberType = numberType;
        this.recordId = recordId;
        this.registeredon = registeredon;
        this.toBeDeleted = toBeDeleted;
        this.toBeInserted = toBeInserted;
        this.toBeUpdated = toBeUpdated;
    }

    @Generated(hash = 429398894)
    public Phone() {
    }

    public Phone(Long id) {
        this.id = id;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContactId() {
        return this.contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getCountyCode() {
        return this.countyCode;
    }

    public void setCountyCode(String countyCode) {
        this.countyCode = countyCode;
    }

    public String getImageData() {
        return this.imageData;
    }

    public void setImageData(String imageData) {
        this.imageData = imageData;
    }

    public String getImageURL() {
        String imageURL = "";
        try {
            if (this.imageURL != null && this.imageURL.length() > 0) {
                imageURL = this.imageURL;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public Integer getIsMember() {
        return this.isMember;
    }

    public void setIsMember(Integer isMember) {
        this.isMember = isMember;
    }

    public String getMemberName() {
        return this.memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public Integer getNewMember() {
        return this.newMember;
    }

    public void setNewMember(Integer newMember) {
        this.newMember = newMember;
    }

    public String getNormalizedNumber() {
        return this.normalizedNumber;
    }

    public void setNormalizedNumber(String normalizedNumber) {
        this.normalizedNumber = normalizedNumber;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumberType() {
        return this.numberType;
    }

    public void setNumberType(String numberType) {
        this.numberType = numberType;
    }

    public String getRecordId() {
        return this.recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getRegisteredon() {
        return this.registeredon;
    }

    public void setRegisteredon(String registeredon) {
        this.registeredon = registeredon;
    }

    public Integer getToBeDeleted() {
        return this.toBeDeleted;
    }

    public void setToBeDeleted(Integer toBeDeleted) {
        this.toBeDeleted = toBeDeleted;
    }

    public Integer getToBeInserted() {
        return this.toBeInserted;
    }

    public void setToBeInserted(Integer toBeInserted) {
        this.toBeInserted = toBeInserted;
    }

    public Integer getToBeUpdated() {
        return this.toBeUpdated;
    }

    public void setToBeUpdated(Integer toBeUpdated) {
        this.toBeUpdated = toBeUpdated;
    }
}
