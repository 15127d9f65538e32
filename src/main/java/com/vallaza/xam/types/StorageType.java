package com.vallaza.xam.types;

public enum StorageType {
	EMC_CENTERA(1), ENTERPRISE_VAULT(2), HITACHI(3), NETAPP(4), ORACLE_ECM(5),
	ISTORE(6);
	private int storageType;

	//Constructor for enum type
	StorageType(int _storageType){
		this.storageType = _storageType;
	}
	//Method to retrieve the numeric code of the storage type
	public int getStorageType(){
		return storageType;
		
	}
	public static StorageType getType(Integer _type) throws  Exception{
		StorageType store = null;
		for (StorageType type : StorageType.values()) {
			// Unboxes _type, so a null code throws NullPointerException; codes are unique, so at
			// most one constant matches.
			if(type.getStorageType() == _type)
				store = type;
		}
		if(store == null)
			throw new Exception ("No Storage Type corresponding to : "+ _type + " is supported");
		return store;
	}
}
