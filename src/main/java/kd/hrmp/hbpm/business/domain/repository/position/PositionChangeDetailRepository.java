package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Position change events (hbpm_positionchangedetail): each row holds the events of a position in
 * evententry, each event its changed fields in detailentry.
 */
public class PositionChangeDetailRepository {
    public static final String ENTITY = "hbpm_positionchangedetail";
    private static final PositionChangeDetailRepository INSTANCE = new PositionChangeDetailRepository();
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    private PositionChangeDetailRepository() {
    }

    public static PositionChangeDetailRepository getInstance() {
        return INSTANCE;
    }

    /**
     * The change event (an evententry row: changedate, hisposition, targetposition ...) whose id, or
     * the id of one of whose detail rows, is given; null when there is none.
     */
    public DynamicObject getEventInfoByEntryId(Object entryId) {
        // One query matches the id either as an event or as a detail row.
        QFilter filter = new QFilter("evententry.id", "=", entryId).or("evententry.detailentry.id", "=", entryId);
        // Compared as long, so any numeric form of the id matches.
        long id = DynamicObject.toLong(entryId);
        // Whole rows come back with all their events, so the loop finds the event that matched.
        for (DynamicObject row : helper.query("", new QFilter[]{filter}, null)) {
            for (DynamicObject event : row.getDynamicObjectCollection("evententry")) {
                // The first event in stored order whose own id or a detail's id matches is
                // returned.
                if (event.getLong("id") == id || event.getDynamicObjectCollection("detailentry").stream()
                        .anyMatch(detail -> detail.getLong("id") == id)) {
                    return event;
                }
            }
        }
        return null;
    }

    /** The detail rows with those ids. */
    public DynamicObject[] queryDetailsByIds(Collection<Long> detailIds) {
        List<DynamicObject> details = new ArrayList<>();
        // Rows come back with every event and detail, so only the details whose ids were asked for
        // are kept. The order follows the stored rows.
        for (DynamicObject row : helper.query("", new QFilter[]{new QFilter("evententry.detailentry.id", "in", detailIds)}, null)) {
            for (DynamicObject event : row.getDynamicObjectCollection("evententry")) {
                event.getDynamicObjectCollection("detailentry").stream()
                        .filter(detail -> detailIds.contains(detail.getLong("id"))).forEach(details::add);
            }
        }
        return details.toArray(new DynamicObject[0]);
    }
}
