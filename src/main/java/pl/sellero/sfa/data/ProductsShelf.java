/*
 * Mutable holder of one shelf's settings. The id is fixed at construction and the other values are
 * filled through setters. It also keeps an integer-to-integer map of extra data, created only when
 * the first entry is added.
 */
package pl.sellero.sfa.data;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ProductsShelf {

	private String id;
	private String name;
	private int enumKli;
	private String zbKli;
	private int enumRep;
	private String zbRep;
	private String type;
	/**
	 * Only this flag is set explicitly; the other boolean fields also start false by Java default.
	 */
	private boolean isMandatory = false;
	private boolean mandatoryReason;
	private boolean inverseMandatory;
	private Vector<String> shelfProductsList;
	private String color;
	private Vector<String> allowedForms;
	private Date beginDate;
	private Date endDate;
	private String sloType;
	/**
	 * Stays null until addShelfExtraData is first called.
	 */
	private Map<Integer, Integer> shelfExtraDataMap;

	/**
	 * The id has no setter, so it cannot change after construction.
	 */
	public ProductsShelf(String id){
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getEnumKli() {
		return enumKli;
	}

	public void setEnumKli(int enumKli) {
		this.enumKli = enumKli;
	}

	public String getZbKli() {
		return zbKli;
	}

	public void setZbKli(String zbKli) {
		this.zbKli = zbKli;
	}

	public int getEnumRep() {
		return enumRep;
	}

	public void setEnumRep(int enumRep) {
		this.enumRep = enumRep;
	}

	public String getZbRep() {
		return zbRep;
	}

	public void setZbRep(String zbRep) {
		this.zbRep = zbRep;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isMandatory() {
		return isMandatory;
	}

	public void setMandatory(boolean isMandatory) {
		this.isMandatory = isMandatory;
	}

	public boolean isMandatoryReason() {
		return mandatoryReason;
	}

	public void setMandatoryReason(boolean mandatoryReason) {
		this.mandatoryReason = mandatoryReason;
	}

	public boolean isInverseMandatory() {
		return inverseMandatory;
	}

	public void setInverseMandatory(boolean inverseMandatory) {
		this.inverseMandatory = inverseMandatory;
	}

	public Vector<String> getShelfProductsList() {
		return shelfProductsList;
	}

	/**
	 * Stores the given Vector itself, so later changes made by the caller show through
	 * getShelfProductsList.
	 */
	public void setShelfProductsList(Vector<String> shelfProductsList) {
		this.shelfProductsList = shelfProductsList;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Vector<String> getAllowedForms() {
		return allowedForms;
	}

	public void setAllowedForms(Vector<String> allowedForms) {
		this.allowedForms = allowedForms;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getSloType() {
		return sloType;
	}

	public void setSloType(String sloType) {
		this.sloType = sloType;
	}

	public void addShelfExtraData(Integer key, Integer value) {
		if(shelfExtraDataMap == null){
			shelfExtraDataMap = new HashMap<Integer, Integer>();
		}
		shelfExtraDataMap.put(key, value);
	}

	/**
	 * Returns null both before any data is added and for a key that was never put.
	 */
	public Integer getExtraData(Integer key) {
		return shelfExtraDataMap == null ? null : shelfExtraDataMap.get(key);
	}

}
