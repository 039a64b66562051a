package main;

/**
 * Per-player record. Which fields are set depends on the constructor that was used.
 */
public final class PlayerData {
   private String name;
   private int online;
   private int gender;
   private int maritalStatus;
   private String message = "chưa có !";
   private int money;
   private int level;
   private int wins;
   private int losses;
   private int[] values;
   private String[] labels;
   private int count;
   private String tag;
   protected int avatar;
   protected int index;

   public PlayerData(String name, int online, String message, int gender, int maritalStatus, int avatar) {
      this.name = name;
      this.online = online;
      this.message = message;
      this.gender = gender;
      this.maritalStatus = maritalStatus;
      this.avatar = avatar;
      // A message of "0" is stored as "không có ", so callers never see "0". A null message throws
      // NullPointerException.
      if (message.equals("0")) {
         this.message = "không có ";
      } else {
         this.message = message;
      }

   }

   public PlayerData(String name, int money, int gender, int level, int wins, int losses, String message) {
      this.name = name;
      this.money = money;
      this.gender = gender;
      this.level = level;
      this.wins = wins;
      this.losses = losses;
      if (message.equals("0")) {
         this.message = "không có ";
      } else {
         this.message = message;
      }

   }

   public final void setIndex(int index) {
      this.index = index;
   }

   public PlayerData(String name, int money, int level) {
      this.name = name;
      this.money = money;
      this.level = level;
   }

   public final String getName() {
      return this.name;
   }

   public final int getCount() {
      return this.count;
   }

   public final String getLabel(int i) {
      return this.labels[i];
   }

   public final int getLevel() {
      return this.level;
   }

   public final int getWins() {
      return this.wins;
   }

   public final int getLosses() {
      return this.losses;
   }

   public final int getValue(int i) {
      return this.values[i];
   }

   public final int getMoney() {
      return this.money;
   }

   public final void setMessage(String message) {
      this.message = message;
   }

   public final String getMessage() {
      return this.message;
   }

   public final int getOnline() {
      return this.online;
   }

   public final int getGender() {
      return this.gender;
   }

   /**
    * Status 1 allocates room for two label/value pairs and empties the list. Before that, addLabel
    * and addValue throw NullPointerException.
    */
   public final void setMaritalStatus(int maritalStatus) {
      this.maritalStatus = maritalStatus;
      if (this.maritalStatus == 1) {
         this.count = 0;
         this.labels = new String[2];
         this.values = new int[2];
      }

   }

   /**
    * Writes at the current count without advancing it. Call addLabel before addValue for each
    * pair.
    */
   public final void addLabel(String label) {
      this.labels[this.count] = label;
   }

   /**
    * Advances the count, which ends the pair. A third pair after setMaritalStatus(1) throws
    * ArrayIndexOutOfBoundsException.
    */
   public final void addValue(int value) {
      this.values[this.count] = value;
      ++this.count;
   }

   public final void setTag(String tag) {
      this.tag = tag;
   }

   public final int getMaritalStatus() {
      return this.maritalStatus;
   }

   public final String getTag() {
      return this.tag;
   }
}
