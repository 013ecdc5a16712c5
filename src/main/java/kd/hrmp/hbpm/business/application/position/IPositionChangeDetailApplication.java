package kd.hrmp.hbpm.business.application.position;

import java.util.List;

import kd.hrmp.hbpm.business.domain.bo.position.ChangeDetailBo;

/**
 * Position change details as shown to the user.
 */
public interface IPositionChangeDetailApplication {
    /** One object per detail row with those ids. */
    List<ChangeDetailBo> getChangeDetail(List<Long> detailIds);
}
