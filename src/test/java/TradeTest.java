import static org.junit.Assert.*;

import org.junit.Test;

public class TradeTest extends GameTest {
   /** '#' opens the trade (scene 10) on the goods owned, the cursor on the first: pick stone to get, wood to give, two units; stone grows by two, wood pays; back returns to the map. */
   @Test
   public void tradeExchangesResources() {
      toPlayPastOpeningEvent();
      phone.frames(10);
      phone.key('#');
      phone.until("sceneId", 10);
      phone.frames(10);
      assertEquals("the tenth good owned has its badge", 0xC08040, phone.pixel(148, 86));
      assertNotEquals("the cursor's outline on the first good stands out from the second's edge", phone.pixel(46, 50), phone.pixel(16, 50));
      phone.key(RIGHT);
      phone.key(SOFT_LEFT);
      assertEquals("stone to get", 1, phone.num("tradeTarget"));
      phone.key(LEFT);
      phone.key(SOFT_LEFT);
      assertEquals("wood to give", 0, phone.num("tradeSource"));
      phone.key(RIGHT);
      phone.key(RIGHT);
      assertEquals(2, phone.num("tradeAmount"));
      short[] res = (short[]) phone.field("resourceAmounts");
      int stone = res[1], wood = res[0];
      phone.key(SOFT_LEFT);
      phone.frames(2);
      assertEquals(stone + 2, res[1]);
      assertTrue(res[0] < wood);
      phone.key(SOFT_RIGHT);
      phone.until("menuIndex", 8);
   }
}
