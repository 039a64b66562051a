/*
 * Holds one player's profile as plain fields, filled by one of three constructors for different
 * subsets of data and read back through getters. The two longer constructors replace a message of
 * "0" with a fixed text. Children are kept as at most two name and gender pairs, and
 * setMaritalStatus(1) must run before any pair is added.
 */
package main;

public final class PlayerData {
   private String name;
   private int online;
   private int gender;
   private int maritalStatus;
   /**
    * This default survives only in the three-argument constructor, because the other two overwrite
    * it.
    */
   private String message = "chưa có !";
   private int money;
   private int level;
   private int wins;
   private int losses;
   private int[] childGenders;
   private String[] childNames;
   private int childCount;
   private String spouse;
   /**
    * Protected, so other classes in this package can read and write it directly. Only the first
    * constructor sets avatar, and only setLevelPercent sets levelPercent.
    */
   protected int avatar;
   protected int levelPercent;

   /**
    * The message must not be null, because equals is called on it. Fields this constructor does
    * not take, such as money and level, stay 0.
    */
   public PlayerData(String name, int online, String message, int gender, int maritalStatus, int avatar) {
      this.name = name;
      this.online = online;
      this.message = message;
      this.gender = gender;
      this.maritalStatus = maritalStatus;
      this.avatar = avatar;
      if (message.equals("0")) {
         this.message = "không có ";
      } else {
         this.message = message;
      }

   }

   /**
    * Uses the same message rule as the first constructor. online, maritalStatus and avatar stay 0.
    */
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

   public final void setLevelPercent(int levelPercent) {
      this.levelPercent = levelPercent;
   }

   /**
    * Leaves the message at its field default and every other number at 0.
    */
   public PlayerData(String name, int money, int level) {
      this.name = name;
      this.money = money;
      this.level = level;
   }

   public final String getName() {
      return this.name;
   }

   /**
    * Number of complete name and gender pairs, which is the index bound for getChildName and
    * getChildGender.
    */
   public final int getChildCount() {
      return this.childCount;
   }

   /**
    * Throws NullPointerException before setMaritalStatus(1) has run.
    */
   public final String getChildName(int i) {
      return this.childNames[i];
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

   public final int getChildGender(int i) {
      return this.childGenders[i];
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
    * Status 1 allocates room for two name/gender pairs and empties the list. Before that, addChildName
    * and addChildGender throw NullPointerException.
    */
   public final void setMaritalStatus(int maritalStatus) {
      this.maritalStatus = maritalStatus;
      if (this.maritalStatus == 1) {
         this.childCount = 0;
         this.childNames = new String[2];
         this.childGenders = new int[2];
      }

   }

   /**
    * Writes at the current count without advancing it. Call addChildName before addChildGender for each
    * pair.
    */
   public final void addChildName(String name) {
      this.childNames[this.childCount] = name;
   }

   /**
    * Advances the count, which ends the pair. A third pair after setMaritalStatus(1) throws
    * ArrayIndexOutOfBoundsException.
    */
   public final void addChildGender(int gender) {
      this.childGenders[this.childCount] = gender;
      ++this.childCount;
   }

   public final void setSpouse(String spouse) {
      this.spouse = spouse;
   }

   public final int getMaritalStatus() {
      return this.maritalStatus;
   }

   public final String getSpouse() {
      return this.spouse;
   }
}
