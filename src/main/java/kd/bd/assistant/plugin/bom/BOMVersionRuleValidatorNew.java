/*
 * Guards the default flag and the entry versions of bd_bomversionrule_new records. On save or
 * submit, it rejects a rule marked default when another enabled default exists in storage or
 * earlier in the same batch. It then blocks changing an entry's version once a bd_bomversion_new
 * record of that rule references the entry. On enable or disable, it reloads the selected rules
 * and rejects those stored as default. Both paths compare against the one enabled default that
 * getDefaultRuleId returns.
 */
package kd.bd.assistant.plugin.bom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 校验项：
 * 1.保存、提交前校验，若规则分录已被绑定当前规则的BOM版本单据引用，则不允许修改该分录的版本
 * 2.保存、提交前校验，如果当前版本规则已设定为默认，则不允许存在两个默认状态规则，请删除或去掉默认规则
 * 3.启用、禁用时，校验默认状态规则，如果已存在默认状态规则，则不允许启用设置为默认的规则，如果当前规则是默认规则，则不允许进行禁用操作
 */

public class BOMVersionRuleValidatorNew extends AbstractValidator {

  private static final String OPERATE_SAVE = "save";
  private static final String OPERATE_SUBMIT = "submit";
  private static final String OPERATE_ENABLE = "enable";
  private static final String OPERATE_DISABLE = "disable";
  private static final String KEY_ENTRYENTITY = "entryentity";

  @Override
  public void validate() {

    String operate = this.getOperateKey();
    //保存及提交进行校验
    if (OPERATE_SAVE.equals(operate) || OPERATE_SUBMIT.equals(operate)) {
      //查询是否有默认的规则
      String defaultRuleId = this.getDefaultRuleId();
      ExtendedDataEntity[] objs = this.getDataEntities();
      boolean defaultInBatch = false;
      for (ExtendedDataEntity obj : objs) {
        DynamicObject rule = obj.getDataEntity();
        DynamicObjectCollection entryCol = rule.getDynamicObjectCollection(KEY_ENTRYENTITY);
        String id = rule.getString("id");
        boolean isdefault = rule.getBoolean("isdefault");
        //已存在其他启用的默认版本规则且当前规则设定为默认，则不允许操作
        if ((defaultRuleId != null && !defaultRuleId.equals(id) || defaultInBatch) && isdefault) {
          this.addErrorMessage(obj, String
              .format(ResManager.loadKDString("\u5df2\u5b58\u5728\u9ed8\u8ba4\u89c4\u5219\uff0c\u8bf7\u4fee\u6539\u3002",
                  "BOMVersionRuleSaveAndSubmitValidator_1", "bd-assistant-opplugin")));
          // A rule rejected for its default flag skips the entry check as well as the batch flag
          // update below.
          continue;
        }
        // 本批中已有启用的默认规则时，其后设为默认的规则同样不允许
        defaultInBatch = defaultInBatch || isdefault && "1".equals(rule.getString("enable"));
        if (StringUtils.isBlank(id) || id.equals("0")) {
          continue;
        }
        // 获取当前规则已保存的分录
        QFilter qFilter = new QFilter("id", "=", Long.parseLong(id));
        DynamicObjectCollection oldRuleEntrys = QueryServiceHelper.query("bd_bomversionrule_new",
            "id,number,entryentity.version version, entryentity.id entryid", new QFilter[]{qFilter});

        if (oldRuleEntrys == null || oldRuleEntrys.isEmpty()) {
          continue;
        }

        for (int i = 0; i < entryCol.size(); i++) {
          DynamicObject entry = entryCol.get(i);
          String newversion = entry.getString("version");
          String newentryid = entry.getPkValue().toString();

          for (DynamicObject oldentry : oldRuleEntrys) {
            String oldversion = oldentry.getString("version");
            String oldentryid = oldentry.getString("entryid");

            if (StringUtils.equals(newentryid, oldentryid)) {
              if (!StringUtils.equals(newversion, oldversion)) {
                // Here the reference is found by entry id rather than by version text: the stored
                // entry id is compared with versionname on bd_bomversion_new.
                QFilter qFilter1 = new QFilter("versionname", "=", Long.parseLong(oldentryid));
                QFilter qFilter2 = new QFilter("bomversionrule", "=", Long.parseLong(id));
                if (!QueryServiceHelper.exists("bd_bomversion_new",
                    new QFilter[]{qFilter1, qFilter2})) {
                  continue;
                }
                // The row number is 1-based.
                Object[] par = new Object[]{i + 1, oldversion, newversion};
                this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                    "\u7b2c%s\u6761\u5206\u5f55: \u5b58\u5728\u5f15\u7528\u4e0d\u80fd\u88ab\u4fee\u6539: [BOM\u7248\u672c]\u7684\u5b57\u6bb5[\u7248\u672c]\u5f15\u7528\u4e86\u6b64\u8d44\u6599\u6570\u636e\n",
                    "BOMVersionRuleSaveAndSubmitValidator_4", "bd-assistant-opplugin"), par));
              }
              break;
            }
          }
        }
      }
    }

    //启用、禁用进行校验
    if (OPERATE_ENABLE.equals(operate) || OPERATE_DISABLE.equals(operate)) {
      //查询是否有默认的规则
      String defaultRuleId = this.getDefaultRuleId();
      if (defaultRuleId == null) {
        //不存在启用的默认规则时无需校验
        return;
      }
      ExtendedDataEntity[] objs = this.getDataEntities();
      // The set feeds the in-filter, and the map sends each reloaded row's error back to the
      // entity it came from.
      Set<Long> ids = new HashSet<>(8);
      Map<Long, ExtendedDataEntity> map = new HashMap<>(8);
      for (ExtendedDataEntity obj : objs) {
        DynamicObject rule = obj.getDataEntity();
        long id = rule.getLong("id");
        ids.add(id);
        map.put(id, obj);
      }
      // Default flags are reloaded from storage, so a rule counts as default by its saved state,
      // not by unsaved edits in the batch.
      QFilter qFilter = new QFilter("id", "in", ids);
      DynamicObjectCollection selectRowCol = QueryServiceHelper
          .query("bd_bomversionrule_new", "id,isdefault", new QFilter[]{qFilter});
      for (int i = 0; i < selectRowCol.size(); i++) {
        DynamicObject rule = selectRowCol.get(i);
        boolean isdefault = rule.getBoolean("isdefault");
        long id = rule.getLong("id");

        // Enabling any stored default is refused while an enabled default exists, even when the
        // rule being enabled is that same default.
        if (isdefault && OPERATE_ENABLE.equals(operate)) {
          this.addErrorMessage(map.get(id), String
              .format(ResManager.loadKDString("\u5df2\u5b58\u5728\u9ed8\u8ba4\u89c4\u5219: \u8bf7\u4fee\u6539\u9ed8\u8ba4\u5c5e\u6027\u540e\u518d\u542f\u7528\u3002\n",
                  "BOMVersionRuleSaveAndSubmitValidator_2", "bd-assistant-opplugin")));
        }
        // Disabling is refused for a rule stored as default, but only when some enabled default
        // exists, because the method returns earlier when none is stored.
        if (isdefault && OPERATE_DISABLE.equals(operate)) {
          this.addErrorMessage(map.get(id), String.format(ResManager
                  .loadKDString("\u9ed8\u8ba4\u7248\u672c\u89c4\u5219\u4e0d\u5141\u8bb8\u7981\u7528\u3002\n",
                      "BOMVersionRuleSaveAndSubmitValidator_3", "bd-assistant-opplugin")));
        }
      }
    }
  }

  /**
   * 通过启用标识以及默认标识查询已启用的默认BOM版本规则
   */
  public String getDefaultRuleId() {

    // Both flags are compared with the string "1", and queryOne yields a single row, so one id is
    // returned even if several enabled defaults are stored.
    QFilter qFilter1 = new QFilter("isdefault", "=", "1");
    QFilter qFilter2 = new QFilter("enable", "=", "1");
    DynamicObject obj = QueryServiceHelper
        .queryOne("bd_bomversionrule_new", "id", new QFilter[]{qFilter1, qFilter2});
    if (obj != null) {
      return obj.getString("id");
    }
    return null;
  }
}
