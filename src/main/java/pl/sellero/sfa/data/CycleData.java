/*
 * Mutable holder of a cycle number and its start and end Calendars; Lombok generates the getters
 * and toString, and the setters replace the stored references as given.
 */
package pl.sellero.sfa.data;

import java.util.Calendar;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class CycleData {
  
  private int number;
  private Calendar startCycle;
  private Calendar endCycle;
  
  public CycleData(int number, Calendar startCycle, Calendar endCycle) {
    this.number = number;
    this.startCycle = startCycle;
    this.endCycle = endCycle;
  }

  public void setEndCycle(Calendar endCycle) {
    this.endCycle = endCycle;
  }

  public void setNumber(int number) {
    this.number = number;
  }

  public void setStartCycle(Calendar startCycle) {
    this.startCycle = startCycle;
  }
}
