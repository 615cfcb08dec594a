/*
 * Checks BOM version records when the "save" operation runs. Each record must have a material, a
 * version rule, a version name listed in that rule's entries, and an effective date no later than
 * its expiry date; a blank number is filled in from the material number, rule number and name.
 * validate runs these checks per record and uses getRuleIsCheckDate's single query to learn
 * whether each rule turns on date-conflict control. It then collects the material and rule ids of
 * records that pass with control on. checkBomVersionDate loads stored versions for those ids
 * through queryBomVersionInfo, grouped by "materialId:ruleId", and reports when effective dates do
 * not rise with the version order.
 */
package kd.bd.assistant.plugin.bom;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BOMVersionSaveValidatorNew extends AbstractValidator {
 private static final String OPERATE_SAVE = "save";
	  private static final String KEY_BOMVERSION = "bd_bomversion_new";
	@Override
	public void validate() {
		// Only the "save" key is validated; any other operation passes with no messages.
		String operate = this.getOperateKey();
		if (OPERATE_SAVE.equals(operate)) {
			ExtendedDataEntity[] objs = this.getDataEntities();
			//收集物料pks
			Set<Long> materialSet = new HashSet<Long>(2);
			//收集版本规则pks
			Set<Long> bomVersionRuleSet = new HashSet<Long>(2);
			// Built before the loop so a single database query serves every record's rule.
			Map<Long, Boolean> ruleIsCheckDateMap = getRuleIsCheckDate(objs);
			for (ExtendedDataEntity obj : objs) {
				DynamicObject bomversion = obj.getDataEntity();

				DynamicObject material = bomversion.getDynamicObject("material");
				if (material == null) {
					 // The nested if/else chain stops at the first failed check, so this chain
					 // adds at most one message per record.
					 this.addErrorMessage(obj, ResManager.loadKDString("请填写物料。", "BOMVersionSaveValidator_0", "bd-assistant-opplugin", new Object[0]));
				}
				else
				{
					DynamicObject bomversionrule = bomversion.getDynamicObject("bomversionrule");
					if (bomversionrule== null) {
						this.addErrorMessage(obj, ResManager.loadKDString("请填写版本规则。", "BOMVersionSaveValidator_2", "bd-assistant-opplugin", new Object[0]));
					}
					else {
						String name = bomversion.getString("name");
						if(StringUtils.isBlank(name))
						{
							this.addErrorMessage(obj, ResManager.loadKDString("请填写版本。", "BOMVersionSaveValidator_3", "bd-assistant-opplugin", new Object[0]));
						}
						else
						{
							// Passes only if the name equals the "version" of some row in the
							// rule's entry collection.
							boolean existVersion =checkRuleExistVersion( bomversionrule,  name);
							if(!existVersion)
							{
								// A null rule number is shown as an empty string in the message.
								String number= bomversionrule.getString("number")== null ?""	:bomversionrule.getString("number");
								this.addErrorMessage(obj, String.format(ResManager.loadKDString("BOM版本规则[%1$s]中不存在版本[%2$s]，请修改。", "BOMVersionSaveValidator_8", "bd-assistant-opplugin", new Object[0])
										,number,name ));
							}
							else {
								
								
								String number = bomversion.getString("number");
								//物料版本信息编码为空时，自动生成
								if (null == number || "".equals(number)) {
									String materNum = material.getString("number");
									String ruleNum = bomversionrule.getString("number");
									// This writes to the entity during validation, before the date
									// checks. For example, material "M001", rule "R1" and name
									// "V2" give "M001-R1-V2", even if a date error follows.
									bomversion.set("number", materNum + "-" + ruleNum + "-" + name);
								}
								
								Date effectdate = bomversion.getDate("effectdate");
								if (effectdate == null) {
									this.addErrorMessage(obj, ResManager.loadKDString("请填写生效时间。", "BOMVersionSaveValidator_4", "bd-assistant-opplugin", new Object[0]));
								}
								else
								{
									Date invaliddate = bomversion.getDate("invaliddate");
									if (invaliddate == null) {
										this.addErrorMessage(obj, ResManager.loadKDString("请填写失效时间。", "BOMVersionSaveValidator_5", "bd-assistant-opplugin", new Object[0]));
									} else if (effectdate.after(invaliddate)) {
										this.addErrorMessage(obj, ResManager.loadKDString("生效时间必须小于失效时间。", "BOMVersionSaveValidator_6", "bd-assistant-opplugin", new Object[0]));
									} else{
										// 基础资料兼容
										boolean isCheckDate = true;
										DataEntityPropertyCollection properties = bomversionrule.getDynamicObjectType().getProperties();
										// 规则属性是否包含"ischeckdate"，如果有，直接从对象体中获取，反之通过从数据库中获取规则对应的启用时间冲突控制标志
										if(properties.containsKey("ischeckdate")) {
											isCheckDate = bomversionrule.getBoolean("ischeckdate");
										} else if(ruleIsCheckDateMap.containsKey(bomversionrule.getLong("id"))) {
											isCheckDate = ruleIsCheckDateMap.get(bomversionrule.getLong("id"));
										}
										// 如果版本规则开启了生效时间冲突检测，添加到集合中待校验
										if(isCheckDate) {
											Object bomVersionRulePkValue = bomversionrule.getPkValue();
											// Only Long primary keys are collected; other key
											// types add nothing to the query sets.
											if(bomVersionRulePkValue instanceof Long) {
												bomVersionRuleSet.add((Long)bomVersionRulePkValue);
											}
											Object materialPkValue = material.getPkValue();
											if(materialPkValue instanceof Long) {
												materialSet.add((Long)materialPkValue);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// 如果没有收集的物料或版本规则，则不进行校验
			if(bomVersionRuleSet.isEmpty() || materialSet.isEmpty()) {
				// If either id set is empty, validation ends here without loading stored versions.
				return;
			}
			// 进行校验
			checkBomVersionDate(objs,materialSet,bomVersionRuleSet);
		}
	}

	/**
	 * 通过BOM版本规则中的对象体是否包含控制时间冲突标志字段来区分对象是基础资料还是业务对象，从而采取不同的方式来获取“版本规则”对应的“控制时间冲突”标志。
	 * @param objs 	BOM版本列表
	 * @return key:BOM版本规则id	value:是否控制BOM版本生效时间 true or false
	 */
	private Map<Long, Boolean> getRuleIsCheckDate(ExtendedDataEntity[] objs) {
		Set<Long> bomVersionRulePks = new HashSet<Long>(2);
		Map<Long, Boolean> isCheckDateMap = new HashMap<Long, Boolean>(2);
		for (ExtendedDataEntity obj : objs) {
			DynamicObject bomversion = obj.getDataEntity();
			DynamicObject bomversionrule = bomversion.getDynamicObject("bomversionrule");
			if(bomversionrule != null) {
				// Ids are deduplicated by the set, so each rule is queried once.
				bomVersionRulePks.add(bomversionrule.getLong("id"));
			}
		}
		if(bomVersionRulePks.isEmpty()) {
			// With no rules referenced, no query is made and every rule keeps validate's default
			// of true.
			return isCheckDateMap;
		}
		// Rules missing from the result are absent from the map, not mapped to false.
		DynamicObjectCollection bomVersionRuleDOC = QueryServiceHelper.query("bd_bomversionrule_new", "id,ischeckdate", new QFilter[]{new QFilter("id", "in", bomVersionRulePks)});
		if(bomVersionRuleDOC != null) {
			for (DynamicObject bomVersionRule : bomVersionRuleDOC) {
				long rulePkValue = bomVersionRule.getLong("id");
				boolean isCheckDate = bomVersionRule.getBoolean("ischeckdate");
				isCheckDateMap.put(rulePkValue, isCheckDate);
			}
		}
		return isCheckDateMap;
	}

	/**
	 * 校验生效时间是否合法:
	 * 1.版本较高的生效时间大于版本较低的生效时间
	 * 2.同BOM构造规则，生效时间不冲突
	 */
	public void checkBomVersionDate(ExtendedDataEntity[] objs,Set<Long> materialSet,Set<Long> bomVersionRuleSet) {
		Map< String,List<DynamicObject>> bomVersionMap = new HashMap<String,List<DynamicObject>>(4);
		if(objs == null) {
			return;
		}
		// The query covers ids collected from all records, and the loop below visits every record.
		// A record is therefore compared whenever its key matches a loaded group, even if it was
		// not itself collected.
		bomVersionMap = queryBomVersionInfo(materialSet,bomVersionRuleSet);
		//逐个进行校验
		for (int i = 0; i < objs.length; i++) {
			ExtendedDataEntity obj = objs[i];
			DynamicObject bomversion = obj.getDataEntity();
			if(bomversion!=null)
			{
				StringBuilder materialBomVersionRuleKey= new StringBuilder();
				DynamicObject material = bomversion.getDynamicObject("material");
				if(material!=null&&material.getPkValue()!=null)
				{
					materialBomVersionRuleKey.append(String.valueOf(material.getPkValue() ));
				}
				// Keys look like "100:200". A missing material gives ":200", in the same format
				// queryBomVersionInfo builds.
				materialBomVersionRuleKey.append(":");
				DynamicObject bomversionrule = bomversion.getDynamicObject("bomversionrule");
				if(bomversionrule!=null&&bomversionrule.getPkValue()!=null)
				{
					materialBomVersionRuleKey.append(String.valueOf(bomversionrule.getPkValue() ));
				}
				List<DynamicObject> bomVersionList = bomVersionMap.get(materialBomVersionRuleKey.toString());
				String name = bomversion.getString("name");
				//为空校验，在其他地方校验过了
				if (StringUtils.isBlank(name)) {
					continue;
				}
				Date effectdate = bomversion.getDate("effectdate");
				if (effectdate == null) {
					continue;
				}
				Date invaliddate = bomversion.getDate("invaliddate");
				if (invaliddate == null) {
					continue;
				}
				//生效时间晚于失效时间的，已在前面报错，这里不再校验
				if (effectdate.after(invaliddate)) {
					continue;
				}
				DynamicObject versionName = bomversion.getDynamicObject("versionname");
				
				// Without stored versions under the key, or without a chosen version entry, there
				// is nothing to compare.
				if(bomVersionList == null||versionName==null)
				{
					continue;
				}
				
				// The version's position in the rule's entry list orders versions; stored rows
				// carry the same value under the alias "seq".
				int currentSeq = versionName.getInt("entrySeq");
				for (DynamicObject version : bomVersionList) {
					Date oldeffectdate = version.getDate("effectdate");
					Date oldinvaliddate = version.getDate("invaliddate");
					int oldSeq = version.getInt("seq");

					// Stored rows without both dates are ignored, and the record's own stored copy
					// is excluded by comparing id strings.
					if (oldeffectdate != null && oldinvaliddate != null && !version.getString("id").equals(bomversion.getPkValue().toString())) {

						// A higher current version must start strictly after each lower one. For
						// example, current seq 3 against stored seq 2: a stored effective date on
						// or after the current one is an error. The break limits each record to
						// one message.
						if (oldeffectdate.compareTo(effectdate) >= 0 && currentSeq > oldSeq) {
							this.addErrorMessage(obj, String.format(ResManager.loadKDString("物料[%1$s]当前版本[%2$s]的生效时间≤低版本[%3$s]，请修改。", "BOMVersionSaveValidator_9", "bd-assistant-opplugin", new Object[0])
									,material.getString("number"),name,version.getString("name") ));
							break;
						}
						// A lower current version must start strictly before each higher one.
						// Equal sequences match neither branch.
						if(currentSeq < oldSeq) {
							if(oldeffectdate.compareTo(effectdate) <= 0) {
								this.addErrorMessage(obj, String.format(ResManager.loadKDString("物料[%1$s]当前版本[%2$s]的生效时间≥高版本[%3$s]，请修改。", "BOMVersionSaveValidator_10", "bd-assistant-opplugin", new Object[0])
										,material.getString("number"),name,version.getString("name") ));
								break;
							}
						}
					}
				} 
			}
		}
	}
	
	// 只查询指定物料和版本规则下的BOM版本，按"物料id:版本规则id"分组
	public Map<String, List<DynamicObject>>  queryBomVersionInfo(Set<Long> materialSet,Set<Long> bomVersionRuleSet ) {
		Map<String, List<DynamicObject>> bomVersionMap = new HashMap<String,List<DynamicObject>>();
		boolean materialEmpty = materialSet == null || materialSet.isEmpty();
		boolean bomVersionRuleEmpty = bomVersionRuleSet == null || bomVersionRuleSet.isEmpty();
		// The method returns early only when both sets are null or empty; if just one is empty,
		// the query still runs.
		if (materialEmpty && bomVersionRuleEmpty) {
			return bomVersionMap;
		}

		QFilter matQ = new QFilter("material", "in", materialSet);
		QFilter ruleQ = new QFilter("bomversionrule", "in", bomVersionRuleSet);
		// The alias "seq" is the name checkBomVersionDate reads; material and bomversionrule come
		// back as ids.
		String selectFields = "material,bomversionrule,name,effectdate,invaliddate,id,versionname.entrySeq seq";

		DynamicObjectCollection versions = QueryServiceHelper.query(KEY_BOMVERSION, selectFields, new QFilter[] { matQ, ruleQ });
		if (versions != null && !versions.isEmpty()) {
			for (DynamicObject versionDO : versions) {
				StringBuilder keyInfo = new StringBuilder();
				Object material = versionDO.get("material");
				// Non-Long ids are left out, giving keys such as ":200" that match
				// checkBomVersionDate's format.
				if (material instanceof Long) {
					keyInfo.append(material);
				}
				keyInfo.append(":");
				Object bomversionrule = versionDO.get("bomversionrule");
				if (bomversionrule instanceof Long) {
					keyInfo.append(bomversionrule);
				}
				if (bomVersionMap.containsKey(keyInfo.toString())) {
					List<DynamicObject> list = bomVersionMap.get(keyInfo.toString());
					list.add(versionDO);
					// The list is already stored under this key, so this put only re-stores the
					// same list.
					bomVersionMap.put(keyInfo.toString(), list);
				} else {
					List<DynamicObject> list = new ArrayList<DynamicObject>(1);
					list.add(versionDO);
					bomVersionMap.put(keyInfo.toString(), list);
				}
			}
		}

		return bomVersionMap;
	}

	private boolean checkRuleExistVersion( DynamicObject bomversionrule,  String name) {
		// Returns false when the rule or its entry collection is null.
		boolean existFlag = false;
		if(bomversionrule==null) {
			return existFlag;
		}
		DynamicObjectCollection  versionDOC =bomversionrule.getDynamicObjectCollection("entryentity");
		if (versionDOC==null)
		{
			return existFlag;
		}
		for(int i=0;i<versionDOC.size();i++)
		{
			DynamicObject versionDo = versionDOC.get(i);
			if(versionDo!=null)
			{
				String versionStr=versionDo.getString("version");
				// The loop keeps going after a match; the result is the same, because the flag is
				// never reset.
				if(StringUtils.equals(name, versionStr))
				{
					existFlag = true;
				}
			}
		}
		return existFlag;
	}

	
}
