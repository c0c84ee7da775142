/*
 * A value holder for an update type, compared and hashed by updateType alone. The only constructor
 * sets it to 0, so all instances are equal and have hash code 0.
 */
package app.update;

/**
 * 记录应用更新的状态
 *
 * updateType 更新类型
 */
public final class UpdateState {
    public final int updateType;

    public UpdateState() {
        updateType = 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UpdateState)) {
            return false;
        }
        UpdateState other = (UpdateState) o;
        return updateType == other.updateType;
    }

    @Override
    public int hashCode() {
        return updateType;
    }

    @Override
    public String toString() {
        return "UpdateState(updateType=" + updateType + ')';
    }
}
