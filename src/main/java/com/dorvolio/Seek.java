/*
 * Plain data for one game seek: id, colour, time per move, opponent, Chess960 flag.
 */
package com.dorvolio;

public class Seek {

  public int id;
  public String iPlayAs;
  public String perMove;
  public String opponent;
  public boolean chess960;
}
