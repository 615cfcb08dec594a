/*
 * On save, checks bank records through BebankSaveValidator. Inside the transaction, it clears the
 * from-cloud flag on records whose key fields were edited. beginOperationTransaction fetches the
 * stored copies of all saved records by id in one query. Each record still flagged from the cloud
 * is then compared with its stored row on country, province text, city text, union number, name
 * and number. Records with no stored row, such as new ones, keep their flag as it is.
 */
package kd.bd.assistant.plugin.basedata.bebank;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 银企清单 保存 操作
 */
public class BebankSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads every field that the validator and the comparison below read.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("country");
        fieldKeys.add("province");
        fieldKeys.add("city");
        fieldKeys.add("provincetxt");
        fieldKeys.add("citytxt");
        fieldKeys.add("union_number");
        fieldKeys.add("name");
        fieldKeys.add("number");
        fieldKeys.add("isfromcloud");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BebankSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] beBanks = e.getDataEntities();
        // Collects the primary keys so the stored rows come back from a single in-query rather
        // than one query per record.
        List<Object> beBankIds = Arrays.stream(beBanks).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", beBankIds)};
        DynamicObjectCollection beBankFromDBs =
                QueryServiceHelper.query("bd_bebank", "id,country,provincetxt,citytxt,union_number,name,number", qFilters);
        // When nothing is stored yet, for example when every record is new, no flag is touched.
        if (beBankFromDBs != null && beBankFromDBs.size() > 0) {
            for (DynamicObject beBank : beBanks) {
                boolean isFromCloud = beBank.getBoolean("isfromcloud");
                if (isFromCloud) {
                    Optional<DynamicObject> first = beBankFromDBs.stream()
                            .filter(o -> o.getLong("id") == (Long) beBank.getPkValue()).findFirst();
                    if (first.isPresent()) {
                        DynamicObject beBankDB = first.get();
                        // country.id reads the id of the referenced country, which is compared
                        // with the stored country id column.
                        long countryId = beBank.getLong("country.id");
                        // 任一字段与库中不同, 则不再视为来源于云端
                        if (beBankDB.getLong("country") != countryId ||
                                !beBankDB.getString("provincetxt").equalsIgnoreCase(beBank.getString("provincetxt")) ||
                                !beBankDB.getString("citytxt").equalsIgnoreCase(beBank.getString("citytxt")) ||
                                !beBankDB.getString("union_number").equalsIgnoreCase(beBank.getString("union_number")) ||
                                !beBankDB.getString("name").equalsIgnoreCase(beBank.getString("name")) ||
                                !beBankDB.getString("number").equalsIgnoreCase(beBank.getString("number"))) {
                            // Text comparisons ignore case, so changing "Beijing" to "BEIJING"
                            // keeps the flag. Any other difference sets it to "0".
                            beBank.set("isfromcloud", "0");
                        }
                    }
                }
            }
        }
    }
}
