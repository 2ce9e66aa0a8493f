/*
 * Hides password values in settings before they are sent out and restores them when edited
 * settings come back. maskPasswords returns copies in which set passwords read as a fixed mask.
 * This covers "password"-type values, "text" values whose name contains "password", and
 * password-named keys inside "json" values. For json values it first tags each map that holds a
 * password key with a DO_NOT_DELETE_ID and writes the tagged value back into the caller's setting;
 * unmaskPasswords later finds the matching stored map by that id and puts the real password back.
 * clearMaskedPasswords instead turns remaining masks into empty strings in place.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Masks and unmasks passwords in lists of settings.
 */
public class MaskPasswords {
	
	private static final Logger LOG = Logger.getLogger(MaskPasswords.class.getName());
	
	/**
	 * Counter for DO_NOT_DELETE_ID values; getAndIncrement gives each tagged map a distinct id
	 * even under concurrent calls, and the start value comes from System.nanoTime instead of zero.
	 */
	private static final AtomicLong ID_COUNTER = new AtomicLong(System.nanoTime());
	
	/**
	 * Used to identify maps in json lists.
	 */
	public static final String DO_NOT_DELETE_ID = "doNotDeleteId";
	
	/**
	 * An incoming value equal to this string is read as unchanged by the unmask methods and
	 * replaced with "" by the clear methods.
	 */
	private static final String PASSWORD_MASK = "******";
	private static final String CLEARED_PASSWORD_VALUE = "";

	/**
	 * Replaces password fields with constant length string.
	 * @param settings to replace the passwords in.
	 * @return settings with replaced passwords
	 */
	public List<Setting> maskPasswords( Collection<Setting> settings ){
		LOG.fine("maskPasswords");
		long startTimestamp = System.currentTimeMillis();
		try {
			// The result keeps the input order; settings that need no masking are added as the
			// same objects, masked ones as new SimpleSettingImpl copies.
			List<Setting> result = new ArrayList<>();
			for( Setting setting: settings ){
				Setting updatedSetting = null;
				String settingType = setting.getType();
				// Settings whose type is null, empty or not one of the three known types pass
				// through unmasked.
				if( !StringUtil.isNullOrEmpty(settingType) ){
					if( settingType.equalsIgnoreCase("text") ){
						updatedSetting = processTextSetting(setting);
					}else if( settingType.equalsIgnoreCase("password") ){
						updatedSetting = processPasswordSetting(setting);
					}else if( settingType.equalsIgnoreCase("json") ){
						updatedSetting = processJsonSetting(setting);
					}	
				}
				if( updatedSetting != null ){
					result.add( updatedSetting );
				}else{
					result.add( setting );
				}
			}
			return result;
		}catch ( Exception ex ){
			LOG.log(Level.SEVERE, "Could not mask the passwords of the given settings.", ex );
		}finally {
			LOG.fine("maskPasswords time: "+(System.currentTimeMillis()-startTimestamp)+" ms");
		}
		// This line is reached only after an exception. The caller then gets an exception instead
		// of the unmasked values.
		throw new IllegalStateException("Could not mask the passwords of the given settings.");
	}
	
	/**
	 * Replaces password fields in text setting with constant password mask.
	 * @param setting
	 * @return updated setting or null if no password is in the setting.
	 */
	private Setting processTextSetting( Setting setting ){
		LOG.fine("processTextSetting setting=...");
		if( setting == null ){
			return null;
		}
		if( !isPasswordField(setting.getName()) ){
			return null;
		}
		// An unset password (null or empty string) is left visible as unset instead of masked, so
		// a client can tell it has no value.
		if( !isPasswordSet(setting.getValue()) ){
			return null;
		}
		SimpleSettingImpl updatedSetting = new SimpleSettingImpl(setting);
		updatedSetting.setValue(PASSWORD_MASK);
		return updatedSetting;
	}
	
	/**
	 * Replaces password setting value with constant password mask.
	 * @param setting
	 * @return updated setting or null if no password is in the setting.
	 */
	private Setting processPasswordSetting( Setting setting ){
		LOG.fine("processPasswordSetting setting=...");
		if( setting == null ){
			return null;
		}
		if( !isPasswordSet(setting.getValue()) ){
			return null;
		}
		SimpleSettingImpl updatedSetting = new SimpleSettingImpl(setting);
		updatedSetting.setValue(PASSWORD_MASK);
		return updatedSetting;
	}
	
	/**
	 * Replaces password fields in json setting with constant password mask.
	 * @param setting
	 * @return updated setting, the given setting if it cannot be updated, or null if the setting is null.
	 */
	private Setting processJsonSetting( Setting setting ){
		LOG.fine("processJsonSetting setting=...");
		if( setting == null ){
			return null;
		}
		// Only SimpleSettingImpl offers a value setter, so other implementations come back
		// unchanged, with their json contents unmasked.
		if( !(setting instanceof SimpleSettingImpl) ){
			return setting;
		}
		// first enrich setting before we can mask/remove passwords
		Object enrichedSettingValue = recursiveProcessJsonValueObject( setting.getValue(), false, false, true );
		((SimpleSettingImpl)setting).setValue(enrichedSettingValue);
		Object maskedSettingValue = recursiveProcessJsonValueObject( enrichedSettingValue, true, false, false );
		
		SimpleSettingImpl updatedSetting = new SimpleSettingImpl(setting);
		updatedSetting.setValue(maskedSettingValue);
		return updatedSetting;
	}
	
	private boolean isPasswordField( String value ){
		// Case-insensitive substring test: "adminPassword" and "PASSWORD_HASH" both match, "pwd"
		// does not.
		if( value != null && value.toLowerCase().contains("password") ){
			return true;
		}
		return false;
	}
	
	private boolean isPasswordSet( Object valueObject ){
		if( valueObject == null ){
			return false;
		}
		// Non-string values such as a number or a boolean count as set, whatever their value.
		if( valueObject instanceof String ){
			if( StringUtil.isNullOrEmpty((String)valueObject) ){
				return false;
			}
		}
		return true;
	}
	
	@SuppressWarnings("unchecked")
	private Object recursiveProcessJsonValueObject( Object object, boolean maskPasswords, boolean deleteMaskedPasswords, boolean addUniqueId ){
		if( object instanceof List ){
			ArrayList updatedList = new ArrayList<>();
			for( Object listEntry: (List)object ){
				Object updatedObject = null;
				if( listEntry instanceof List ){
					updatedObject = recursiveProcessJsonValueObject( listEntry, maskPasswords, deleteMaskedPasswords, addUniqueId );
				}else if( listEntry instanceof Map ){
					updatedObject = recursiveProcessJsonValueObject( listEntry, maskPasswords, deleteMaskedPasswords, addUniqueId );
				}else{
					updatedObject = listEntry;
				}
				updatedList.add( updatedObject );
			}
			return updatedList;
		}else if( object instanceof Map ){
			HashMap updatedMap = new HashMap<>();
			Map map = (Map)object;
			for( Object mapKey: map.keySet() ){
				Object mapValue = map.get( mapKey );
				Object updatedObject = null;
				if( mapValue instanceof List ){
					updatedObject = recursiveProcessJsonValueObject( mapValue, maskPasswords, deleteMaskedPasswords, addUniqueId );
				}else if( mapValue instanceof Map ){
					updatedObject = recursiveProcessJsonValueObject( mapValue, maskPasswords, deleteMaskedPasswords, addUniqueId );
				}else{
					// check if mapKey contains password
					if( (mapKey instanceof String) && isPasswordField((String)mapKey) ){
						if( maskPasswords ){
							if( isPasswordSet( mapValue ) ){
								updatedObject = PASSWORD_MASK;
							}else{
								updatedObject = mapValue;
							}	
						}else{
							updatedObject = mapValue;
						}
						// With masking off, as in clearMaskedPasswordsFromJsonSetting, only values
						// that already equal the mask are cleared; other passwords stay.
						if( deleteMaskedPasswords ){
							if( PASSWORD_MASK.equals(updatedObject) ){
								updatedObject = CLEARED_PASSWORD_VALUE;
							}
						}
						if( addUniqueId ){
							// add unique id to identify object
							if( updatedMap.get(DO_NOT_DELETE_ID) == null ){
								// not already set
								updatedMap.put(DO_NOT_DELETE_ID, ""+ID_COUNTER.getAndIncrement() );
							}
						}
					}else{
						updatedObject = mapValue;
					}
				}
				updatedMap.put( mapKey, updatedObject );
			}
			return updatedMap;
		}else{
			return object;
		}
	}
	
	/**
	 * Replaces masked passwords with old values if present.
	 * @param existingSettings the existing setting values
	 * @param updatedSettings the settings that have masked passwords
	 */
	public void unmaskPasswords( Collection<Setting> existingSettings, Collection<Setting> updatedSettings ){
		LOG.fine("unmaskPasswords existingSettings=..., updatedSettings=...");
		// Updated settings are changed in place. Each is paired with the existing setting of the
		// same name and dispatched by the updated setting's type; settings without a match keep
		// whatever they hold, including the mask.
		if( existingSettings == null || updatedSettings == null ){
			return;
		}
		for( Setting updatedSetting: updatedSettings ){
			Setting existingSetting = getSettingByName( updatedSetting.getName(), existingSettings );
			if( existingSetting == null ){
				continue;
			}else{
				if( "text".equalsIgnoreCase(updatedSetting.getType()) ){
					processUpdatedTextSetting( updatedSetting, existingSetting );
				}else if( "password".equalsIgnoreCase(updatedSetting.getType()) ){
					processUpdatedPasswordSetting( updatedSetting, existingSetting );
				}else if( "json".equalsIgnoreCase(updatedSetting.getType()) ){
					processUpdatedJsonSetting( updatedSetting, existingSetting );
				}
			}
		}
	}
	
	private Setting getSettingByName( String name, Collection<Setting> settings ){
		LOG.fine("getSettingByName '"+name+"'");
		if( name == null || settings == null ){
			return null;
		}
		// Linear search that returns the first match, so of several settings with the same name
		// only the first is ever used.
		for( Setting setting: settings ){
			if( name.equals(setting.getName()) ){
				return setting;
			}
		}
		return null;
	}
	
	private void processUpdatedTextSetting( Setting updatedSetting, Setting existingSetting ){
		LOG.fine("processUpdatedTextSetting");
		if( !isPasswordField(updatedSetting.getName()) ){
			return;
		}
		if( !(updatedSetting instanceof SimpleSettingImpl) ){
			return;
		}
		Object valueObject = updatedSetting.getValue();
		if( !(valueObject instanceof String) ){
			return;
		}
		// Only the exact mask means unchanged; any other value, including an empty string, is kept
		// as the new password.
		if( !valueObject.equals(PASSWORD_MASK) ){
			return;
		}
		SimpleSettingImpl ssi = (SimpleSettingImpl)updatedSetting;
		// The existing value is copied back as it is, even when it is not a string.
		ssi.setValue(existingSetting.getValue());
	}
	
	private void processUpdatedPasswordSetting( Setting updatedSetting, Setting existingSetting ){
		LOG.fine("processUpdatedPasswordSetting updatedSetting=..., existingSetting=...");
		if( !(updatedSetting instanceof SimpleSettingImpl) ){
			return;
		}
		Object valueObject = updatedSetting.getValue();
		if( !(valueObject instanceof String) ){
			return;
		}
		if( !valueObject.equals(PASSWORD_MASK) ){
			return;
		}
		SimpleSettingImpl ssi = (SimpleSettingImpl)updatedSetting;
		ssi.setValue(existingSetting.getValue());
	}
	
	private void processUpdatedJsonSetting( Setting updatedSetting, Setting existingSetting ){
		LOG.fine("processUpdatedJsonSetting");
		if( !(updatedSetting instanceof SimpleSettingImpl) ){
			return;
		}
		// The whole existing value is handed down to every level, so a masked map is matched by
		// its id anywhere in the stored tree, not by its position.
		Object updatedValue = recursiveUnmaskPasswords( updatedSetting.getValue(), existingSetting.getValue() );
		SimpleSettingImpl ssi = (SimpleSettingImpl)updatedSetting;
		ssi.setValue(updatedValue);
	}
	
	@SuppressWarnings("unchecked")
	private Object recursiveUnmaskPasswords( Object object, Object existingObject ){
		if( object instanceof List ){
			List currentList = (List)object;
			ArrayList updatedList = new ArrayList<>();
			for( Object listEntry: currentList ){
				Object updatedObject = null;
				if( listEntry instanceof List ){
					updatedObject = recursiveUnmaskPasswords( listEntry, existingObject );
				}else if( listEntry instanceof Map ){
					updatedObject = recursiveUnmaskPasswords( listEntry, existingObject );
				}else{
					updatedObject = listEntry;
				}
				updatedList.add( updatedObject );
			}
			return updatedList;
		}else if( object instanceof Map ){
			Map currentMap = (Map)object;
			HashMap updatedMap = new HashMap<>();
			for( Object mapKey: currentMap.keySet() ){
				Object mapValue = currentMap.get( mapKey );
				Object updatedObject = null;
				if( mapValue instanceof List ){
					updatedObject = recursiveUnmaskPasswords( mapValue, existingObject );
				}else if( mapValue instanceof Map ){
					updatedObject = recursiveUnmaskPasswords( mapValue, existingObject );
				}else{
					updatedObject = mapValue;
					// check if mapKey contains password
					if( (mapKey instanceof String) && isPasswordField((String)mapKey) ){
						// Example: stored {"user":"a","password":"s3","doNotDeleteId":"17"} and
						// incoming {"user":"b","password":"******","doNotDeleteId":"17"} give
						// {"user":"b","password":"s3","doNotDeleteId":"17"}. If the id is missing,
						// not a string or unknown, or the stored map lacks the key, the mask
						// stays.
						if( PASSWORD_MASK.equals(mapValue) ){
							Object doNotDeleteIdObject = currentMap.get(DO_NOT_DELETE_ID);
							if( doNotDeleteIdObject instanceof String ){
								String doNotDeleteId = (String)doNotDeleteIdObject;
								Map relatedExistingMap = recursiveFindMapWithDoNotDeleteId(doNotDeleteId, existingObject);
								// search for key
								if( relatedExistingMap != null ){
									Object realPassword = relatedExistingMap.get(mapKey);
									if( realPassword != null ){
										updatedObject = realPassword;
									}
								}
							}
						}
					}
				}
				updatedMap.put( mapKey, updatedObject );
			}
			return updatedMap;
		}else{
			return object;
		}
	}
	
	@SuppressWarnings("unchecked")
	private Map recursiveFindMapWithDoNotDeleteId( String doNotDeleteId, Object object ){
		// Depth-first search that returns the first map whose DO_NOT_DELETE_ID entry equals the
		// given id, or null; a scalar at the top level gives null.
		if( object instanceof List ){
			List currentList = (List)object;
			Map foundMap = null;
			for( Object listEntry: currentList ){
				if( listEntry instanceof List ){
					foundMap = recursiveFindMapWithDoNotDeleteId( doNotDeleteId,listEntry );
				}else if( listEntry instanceof Map ){
					foundMap = recursiveFindMapWithDoNotDeleteId( doNotDeleteId, listEntry );
				}else{
					foundMap = null;
				}
				if( foundMap != null ){
					break;
				}
			}
			return foundMap;
		}else if( object instanceof Map ){
			Map currentMap = (Map)object;
			Map foundMap = null;
			for( Object mapKey: currentMap.keySet() ){
				Object mapValue = currentMap.get( mapKey );
				if( mapValue instanceof List ){
					foundMap = recursiveFindMapWithDoNotDeleteId( doNotDeleteId, mapValue );
				}else if( mapValue instanceof Map ){
					foundMap = recursiveFindMapWithDoNotDeleteId( doNotDeleteId, mapValue );
				}else{
					// A map matches on its own scalar id entry, but a nested container under an
					// earlier key is searched first, so when an id occurs more than once the
					// result depends on key iteration order.
					if( mapKey.equals(DO_NOT_DELETE_ID) && doNotDeleteId.equals(mapValue) ){
						foundMap = currentMap;
						break;
					}
					foundMap = null;
				}
				if( foundMap != null ){
					break;
				}
			}
			return foundMap;
		}else{
			return null;
		}
	}
	
	/**
	 * Replaces masked passwords with empty strings.
	 * 
	 * @param settings the settings that have the masked passwords
	 */
	public void clearMaskedPasswords( Collection<Setting> settings ){
		LOG.fine("clearMaskedPasswords settings=...");
		long startTimestamp = System.currentTimeMillis();
		// Settings are changed in place one by one; an exception is logged and swallowed, so
		// settings handled before the failure are cleared and the rest keep their masks.
		try {
			for( Setting setting: settings ){
				String settingType = setting.getType();
				if( !StringUtil.isNullOrEmpty(settingType) ){
					if( settingType.equalsIgnoreCase("text") ){
						clearMaskedPasswordFromTextSetting(setting);
					}else if( settingType.equalsIgnoreCase("password") ){
						clearMaskedPasswordFromSetting(setting);
					}else if( settingType.equalsIgnoreCase("json") ){
						clearMaskedPasswordsFromJsonSetting(setting);
					}	
				}else{
					LOG.info("type is null?");
				}
			}
		}catch( Exception ex ){
			LOG.log(Level.SEVERE, "Failed to clear masked passwords of the given settings. Using the masked settings.", ex );
		}finally {
			LOG.fine("clearMaskedPasswords time: "+(System.currentTimeMillis()-startTimestamp)+" ms");
		}
	}
	
	/**
	 * Clears the value of a password text setting if it has the constant password mask.
	 * @param setting
	 */
	private void clearMaskedPasswordFromTextSetting( Setting setting ){
		LOG.fine("clearMaskedPasswordFromTextSetting setting=...");
		if( setting == null ){
			return;
		}
		if( !(setting instanceof SimpleSettingImpl) ){
			return;
		}
		if( !isPasswordField(setting.getName()) ){
			return;
		}
		// Only the exact mask becomes ""; a real password in a password-named text setting is left
		// untouched.
		if( !PASSWORD_MASK.equals(setting.getValue()) ){
			return;
		}
		((SimpleSettingImpl)setting).setValue(CLEARED_PASSWORD_VALUE);
	}
	
	/**
	 * Clears the password setting value if it has the constant password mask.
	 * @param setting
	 */
	private void clearMaskedPasswordFromSetting( Setting setting ){
		LOG.fine("clearMaskedPasswordFromSetting setting=...");
		if( setting == null ){
			return;
		}
		if( !(setting instanceof SimpleSettingImpl) ){
			return;
		}
		if( !PASSWORD_MASK.equals(setting.getValue()) ){
			return;
		}
		((SimpleSettingImpl)setting).setValue(CLEARED_PASSWORD_VALUE);
	}
	
	/**
	 * Replaces masked passwords in json setting with empty strings.
	 * @param setting
	 */
	private void clearMaskedPasswordsFromJsonSetting(Setting setting) {
		LOG.fine("clearMaskedPasswordsFromJsonSetting setting=...");
		if( setting == null ){
			return;
		}
		if( !(setting instanceof SimpleSettingImpl) ){
			return;
		}
		// First, add unique ids to all maps that contain password fields.
		Object enrichedSettingValue = recursiveProcessJsonValueObject( setting.getValue(), false, false, true );
		((SimpleSettingImpl)setting).setValue(enrichedSettingValue);
		// then, clear the masked password values
		Object maskedSettingValue = recursiveProcessJsonValueObject( enrichedSettingValue, false, true, false );
		((SimpleSettingImpl)setting).setValue(maskedSettingValue);
	}

}
