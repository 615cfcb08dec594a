/*
 * Checks each saved bank's location text before save. When CountryHelper.isChina accepts the
 * record's country, both province text and city text must be non-blank; otherwise only city text
 * is required. Each failing rule adds its own localized error against that record, so a mainland
 * record missing both values gets two messages.
 */
package kd.bd.assistant.plugin.basedata.bebank;

import kd.bd.assistant.plugin.helper.CountryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 银企清单 保存 操作校验
 */
public class BebankSaveValidator extends AbstractValidator {
    /**
     * Resource project name passed to ResManager.loadKDString when loading the localized error
     * texts.
     */
    public static final String BOS_BD_OPPLUGIN = "bos-bd-opplugin";
    public static final String COUNTRY = "country";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject country = data.getDynamicObject("country");
            // 所在省份
            String provinceTxt = data.getString("provincetxt");
            // 所在城市
            String cityTxt = data.getString("citytxt");
            boolean isChinaMainland = CountryHelper.isChina(country);
            // 国家/地区在中国大陆 需要判断 省份 所在城市
            if (isChinaMainland) {
                //省份(银企)信息有误,请修改
                if (isEmpty(provinceTxt)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("省份(银企)信息有误, 请修改",
                            "FinOrgAdminDivisionSaveValidator_3", BOS_BD_OPPLUGIN, new Object[0]));
                }
                //城市(银企)信息有误,请修改
                if (isEmpty(cityTxt)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("城市(银企)信息有误, 请修改",
                            "FinOrgAdminDivisionSaveValidator_4", BOS_BD_OPPLUGIN, new Object[0]));
                }
            }
            // 国家/地区不在中国大陆 所在城市为必录
            else {
                //城市(银企)信息有误,请修改
                if (isEmpty(cityTxt)) {
                    // Uses the same message key as the mainland branch, so the text shown is
                    // identical.
                    addErrorMessage(dataEntity, ResManager.loadKDString("城市(银企)信息有误, 请修改",
                            "FinOrgAdminDivisionSaveValidator_4", BOS_BD_OPPLUGIN, new Object[0]));
                }
            }
        }
    }

    /**
     * Treats null and whitespace-only strings as empty. For example, "  " counts as blank, so a
     * city made only of spaces fails validation.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
