/*
 * Models the player-controlled character. It resolves one melee attack against an enemy Game
 * object, keeps an item inventory with weapon and armor slots, buys, drops and uses items, and
 * raises the level. saveGame and loadGame store the static player, chapter and story flag in a
 * MIDP record store named "police" with one fixed byte layout, so their field orders must stay
 * identical. Three dialogue pickers roll a Random to choose lines and report through a one-byte
 * array whether a fight follows; the other static methods return fixed line arrays. initMusic must
 * run before playMusic or stopMusic can act on a MIDI player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Relies on fields inherited from Game (health, attack, defence, money, status and display fields)
 * and on static game-wide state such as player, chapter, storyFlag and screen.
 */
public class Hero extends Game
{
	/**
	 * Count held per item id 0..15: equipItem treats ids 1..8 as weapons, 10..12 as armor and
	 * 13..15 as healing items. saveGame stores every id except 0 and 9.
	 */
	public byte [] items;
	/**
	 * Equipped weapon id. 0 means no weapon and selects the zero entry of the bonus table in
	 * attackEnemy.
	 */
	public byte weaponSlot;
	/**
	 * Equipped armor id. The starting value 9 lies outside 10..12, so equipItem does not return it
	 * to the inventory on the first swap.
	 */
	public byte armorSlot;
	/**
	 * Kept between 1 and 50, because levelUp stops at 50. equipItem compares it with per-item
	 * minimum levels.
	 */
	public byte level;
	/**
	 * Compared against 100 by levelUp. It is saved and loaded as one signed byte, so only values
	 * in -128..127 survive a round trip.
	 */
	public short levelExperience;
	/**
	 * Resource paths of the MIDI tracks. The index into this array is the track number that
	 * playMusic and stopMusic take.
	 */
	public static String []musicPaths={"/intro0.mid"};
	/**
	 * Parallel to musicPaths. Entries stay null until initMusic creates them, and any track it did
	 * not reach before an exception stays null.
	 */
	public static Player [] musicPlayers=new Player[musicPaths.length];
	public static boolean musicMuted=true;
	public Hero(short mapCode, short rowIdx, short colIdx)
	{
		super(mapCode, rowIdx, colIdx);
		// Starts with five of item 13, the healing item that equipItem turns into 50 health.
		items=new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,5,0,0};
		weaponSlot=0;
		armorSlot=9;
		level=1;
		levelExperience=0;

	}
	/**
	 * Resolves one attack on enemy. It picks power from statusEffect and the weapon, applies any
	 * pending defence cut, runs the weapon's special and the enemy kind's reaction, then subtracts
	 * randomized damage and clamps both health values at zero. One roll, specialLethality, drives
	 * the weapon special and the kind 4 and kind 6 reactions, so their chances are linked: a roll
	 * of 5 triggers all of them.
	 */
	public void attackEnemy(Random random, Game enemy)
	  {
		  // Attack bonus per weapon id 0..8, so weaponSlot must stay within this range.
		  short[]weaponBonus={0,15,20,25,30,15,15,25,35};
		  // Math.abs of a remainder by 100 keeps the value in 0..99 even when nextInt is negative.
		  // A threshold such as 10 below therefore means a 10% chance.
		  int specialLethality=Math.abs(random.nextInt()%100);
		  int damage=-1;
		  int enemyDefence=-1;
		  int power;
		  // Status 4 drops the weapon bonus and status 5 drops the base attack. For example,
		  // attack 20 with weapon 2 gives power 20 for status 4, 20 for status 5 and 40 otherwise.
		  if(statusEffect==4)
		  {
			  power=attack;
		  }else
		  if(statusEffect==5)
		  {
			  power=weaponBonus[weaponSlot];
		  }else
		  {
			  power=attack+weaponBonus[weaponSlot];
		  }
		  // Spends a defence cut left by an earlier weapon 5 special: defence 50 becomes 50-10=40.
		  // The flag is cleared so the cut lasts a single attack.
		  if(enemy.defenceReduced==1)
		  {
			  enemyDefence=enemy.defence-enemy.defence/5;
			  enemy.defenceReduced=0;
		  }else
		  {
			  enemyDefence=enemy.defence;
		  }
		  // The attacker's own status is used up by this one attack, whatever its value was.
		  statusEffect=0;
		  // frame is set to 6 for a plain hit or 8 when the weapon's special triggers. Each case
		  // compares specialLethality with its own threshold.
		  switch(weaponSlot)
		  {
		  default:
		  break;
		  case 0:
			 frame=6; 
		  break;
		  case 1:
			  if(specialLethality<10)
			  {
				frame=8;   
				  // Integer scaling: power 40 becomes 40*6/5 = 48.
				  power=power*6/5;
			  }else
			  {
				  frame=6;
			  }
		  break;
		  case 2:
			  if(specialLethality<10)
			  {
				frame=8;   
				  // Power 40 becomes 40*3/2 = 60.
				  power=power*3/2;
			  }else
			  {
				  frame=6;
			  }
		  break;
		  case 3:
			  // Weapons 3, 6 and 8 set the enemy's statusEffect to 1, 2 and 3. The attacker's
			  // statuses 4 and 5 are the ones read at the top of this method.
			  if(specialLethality<15)
			  {
				frame=8;   
				  enemy.statusEffect=1;
			  }else
			  {
				  frame=6;
			  }
		  break;
		  case 4:
			  if(specialLethality<30)
			  {
				frame=8;   
				  // Kinds 2..7 are defeated outright, and the method returns before damage,
				  // reflection or clamping. Kinds 8..13 instead have their defence halved, which
				  // replaces any reduced value computed above.
				  if((enemy.kind>=2)&&(enemy.kind<=7))
				  {
					  enemy.health=0;
					  return;
				  }else
				  if((enemy.kind>=8)&&(enemy.kind<=13))
				  {
					  enemyDefence=enemy.defence/2;					  
				  }
			  }else
			  {
				  frame=6;
			  }
		  break;
		  case 5:
			  if(specialLethality<50)
			  {
				frame=8;   
				 // Marks the enemy for a cut on its next attack only. enemyDefence for this attack
				 // was already computed above.
				 enemy.defenceReduced=1;
			  }else
			  {
				  frame=6;
			  }
		  break;
		  case 6:
			  if(specialLethality<15)
			  {
				frame=8;   
				 enemy.statusEffect=2;
				 message="Why can't move";
			  }else
			  {
				  frame=6;
			  }
		  break;
		  case 7:
			  if(specialLethality<30)
			  {
				frame=8;   
				  power=power*6/5;
			  }else
			  {
				  frame=6;
			  }
		  break;
		  case 8:
			  if(specialLethality<20)
			  {
				frame=8;   
				  enemy.statusEffect=3;
			  }else
			  {
				  frame=6;
			  }
		  break;
		  }
		  // Kind 4 blocks the whole attack on a roll below 10. It returns after the weapon special
		  // may already have changed frame and the enemy's status.
		  if(enemy.kind==4)
		  {
			  if(specialLethality<10)
			  {
				 message="流氓铁布衫";
				 return;
			  }			  
		  }else
		  if(enemy.kind==6)
		  {
			  if(specialLethality<10)
			  {
				  // Kind 6 heals 30, capped at maxHealth, and still takes this attack's damage
				  // afterwards. For example, health 80 of 100 becomes 100 before damage.
				  enemy.health=(short)(enemy.health+30);
				  message="回血神功,恢复30血";
				  if(enemy.health>enemy.maxHealth)
				  {
					  enemy.health=enemy.maxHealth;
				  }
			  } 			  
		  }
		  // Random multiplier from 15 to 25 inclusive, used as a percentage in the next line.
		  short damageRoll=(short)(Math.abs(random.nextInt()%11)+15);
		  // Evaluated left to right with integer division at each step. Power 40, enemyDefence 20
		  // and roll 20 give 40*80/100=32, then 32*20/100=6, then 12 damage. The final factor of 2
		  // makes the result 30% to 50% of the defence-reduced power.
		  damage=(short)(power*(100-enemyDefence)/100*damageRoll/100*2);
		  enemy.health=(short)(enemy.health-damage);
		  // kind 9 reflects a third of the damage back to the attacker
		  if(enemy.kind==9)
		  {
			  // Uses a separate roll, independent of specialLethality, so reflection happens on
			  // 15% of hits. Small damage divided by 3 is raised to 1; for example, damage 2 gives
			  // 0 and then 1.
			  if(Math.abs(random.nextInt()%100)<15)
			  {
				  damage/=3;
				  if(damage==0)
				  {
					  damage=1;
				  }
				 health-=damage; 
			  }
		  }
		  // Both clamps keep health at zero or above, including the attacker's own health after a
		  // reflection.
		  if(enemy.health<0)
		  {
			  enemy.health=0;
		  }
		  if(health<0)
		  {
			  health=0;
		  }
	  }
	/**
	 * Each dialogue method builds a new array on every call, so a caller can change the returned
	 * array without affecting later calls.
	 */
	public static String[] defeatLines()
	{
		return new String[]{
				"Jackie Chan: Impossible. How can he defeat me? It seems that I need more exercises."
				,"Salty Fish faction: Bloke. You dare to look for trouble! This time you know the end! Ha…"				
		};
	}
	/**
	 * Returns the player's question and the passer-by's reply, and writes into flagByte[0] whether
	 * a fight follows: 1 for the hostile replies, 0 otherwise. The reply starts with
	 * names[enemy.kind], so kind must be within 0..13.
	 */
	public static String[] pickPassersbyLine(Random random, byte[] flagByte, Game enemy)
	{
		String[] temps=new String[2];
		String[]names={"No","Jackie Chan","Hooligan","Cateran","The hooligan ringleader","Robber","Local ruffian","Local tyrant","Black dog","BUG","BIG FAT","STOUT","RANG","BULL"};
		switch(Math.abs(random.nextInt()%3))
		{
		default:
		break;
		case 0:
			temps[0]="Jackie Chan: Do you know where uncle Niang is? I am his nephew.";
		break;
		case 1:
			temps[0]="Jackie Chan: I was just graduated from the Police Academy, and come back to find my grandfather Mr. Niang. Please lead the way. How?";
		break;
		case 2:
			temps[0]="Jackie Chan: Policemen are here. Go to ask whether they know the old man Mr. Niang!";
		break;
		}
		// Roll 95..99 (5%) gives the informer's description, 70..94 (25%) an evasive reply, and
		// 0..69 (70%) a hostile one.
		int roll=Math.abs(random.nextInt()%100);
		if(roll>=95)
		{
			temps[1]=names[enemy.kind]+": Oh. Assistant policeman starts new task. It is the obligation of our citizens. I know the guy you are taking about. He is an old man with long mustache in white clothes.";
			// These static story fields change only on the 5% branch. The flag byte is 0 here,
			// just as for the evasive replies.
			hidden=false;
			storyFlag=0;
			flagByte[0]=0;
		}else
		if(roll>=70)
		{
			switch(Math.abs(random.nextInt()%5))
			{
			case 0:
				temps[1]=names[enemy.kind]+"："+"I am looking for him. If you find him,don’t forget to let me know.";
			break;
			case 1:
				temps[1]=names[enemy.kind]+"："+"Harumph. Pretend to look for the old man, but want to catch me actually. You look me as a blockhead.";
			break;
			case 2:
				temps[1]=names[enemy.kind]+"："+"I am newcomer. I know nothing.";
			break;
			case 3:
				temps[1]=names[enemy.kind]+"："+"Excuse. I am a tourist. I know nothing.";
			break;
			case 4:
				temps[1]=names[enemy.kind]+"："+"I’m going to catch plane. Don’t get in my way.";
			break;
			}
			flagByte[0]=0;
		}else
		{
			switch(Math.abs(random.nextInt()%4))
			{
			case 0:
				temps[1]=names[enemy.kind]+"："+"Novice. I teach you that how the Salty Fish faction give the time of day.";
			break;
			case 1:
				temps[1]=names[enemy.kind]+"："+"Ah. Let me hit you first. I will take you there.";
			break;
			case 2:
				temps[1]=names[enemy.kind]+"："+"Even dare to rush our sites to pry into. Show your skills to me first.";
			break;
			case 3:
				temps[1]=names[enemy.kind]+"："+"Pay the tolls. I will take you there.";					
			break;
			}
			flagByte[0]=1;
		}
		return temps;
	}
	public static String[] arrestBullLines()
	{
		 return new String[]{
				"Sergeant: Well done. It is time for us to arrest BULL."
				,"Jackie Chan: Yes. Yes. After seize BULL. The Gang of Salty Fish will be completely eradicated. "
				,"Sergeant: That time you aren’t the Police trainee any more. I will promote you to be the Police Officer directly."
				,"Jackie Chan: Thank you Sir. But then this time there is something strange hidden behind the Gang of Salty Fish. There seems that they have been prepared for the situation."
				,"Sergeant: Don’t worry about it. I will dispatch people to assist you in secret."
				,"Jackie Chan: OK. I go there to do it now."
			};
		
	}
	public static String[] taskLines()
	{
		return new String[]{
				"Task: By asking about local residents at street. Find the informer -uncle Niang. Get full information about kidnapping plan."
		};
		
	}
	public static String[] informerLines()
	{	
		return new String[]{
				"Uncle: Young man, it is Police Officer Mr. Allen who dispatched you?"
				,"Jackie Chan: Yes uncle. Are you the neighbor to BULL, the head of The Gang of Salty Fish?"
				,"Uncle: Yes, You are right."
				,"Jackie Chan: Any information, Please let me know."
				,"Uncle: Days ago, I heard that the Gang of Salty Fish will do a big deal, it seems that they planed to kidnap the daughter of Ronny’s Family. Recently, there were many hooligans gathering at Bull’s home. They seem to start the action. "
				,"Jackie Chan: BULL is the chief of the Gang of Salty Fish?"
				,"Uncle: You are a newcomer?"
				,"Jackie Chan:Yes, sir."
				,"Uncle: The Gang of Salty Fish has noticed me; I have to go back ASAP. You should tell this important news to your Officer; He will let you know what happened in the past."
				,"Jackie Chan:Uncle,be careful!"
			};
		
	}
	/**
	 * Returns one hooligan line and sets flagBytes[0]. Roll 70..99 (30%) picks a fleeing line and
	 * sets 0; roll 0..69 (70%) picks a defiant line and sets 1.
	 */
	public static String[] pickHooliganLine(Random random, byte[] flagBytes, Game enemy)
	{
		String[] temps=new String[1];
		String[]names={"No","Jackie Chan","Hooligan","Cateran","The hooligan ringleader","Robber","Local ruffian","Local tyrant","Black dog","BUG","BIG FAT","STOUT","RANG","BULL"};
		int randomNum=Math.abs(random.nextInt()%100);
		if(randomNum>=70)
		{
			switch(Math.abs(random.nextInt()%10))
			{
			default:
				break;
			case 0:
				temps[0]=names[enemy.kind]+"："+"Policemen? I have no  money to pay the punish（amercement） bill. Run away quickly!";
			break;
			case 1:
				temps[0]=names[enemy.kind]+"："+"I am a newcomer. Don’t catch me. This time I go home.";
			break;
			case 2:
				temps[0]=names[enemy.kind]+"："+"Want to arrest me? I am the champion in the running match of the Olympic Games. You will see my strong ability.";
			break;
			case 3:
				temps[0]=names[enemy.kind]+"："+"My girlfriend is waiting for me to watch the rock-and-roll concert of Michael Jackson. I have no time to talk to you.";					
			break;
			case 4:
				temps[0]=names[enemy.kind]+"："+"I just escaped from your Police Station. I don’t want to see the cops any longer.";
			break;
			case 5:
				temps[0]=names[enemy.kind]+"："+"Where should I go to steal something? ... My God. I am still thinking about how to do. The Policemen is coming. Let me go!";
			break;
			case 6:
				temps[0]=names[enemy.kind]+"："+"Bad luck. I meet the Policemen at my first part-time working day in The Gang of Salty Fish. Run quickly!";
			break;
			case 7:
				temps[0]=names[enemy.kind]+"："+"I just came here. The Policemen followed me here. Go on escaping.";
			break;
			case 8:
				temps[0]=names[enemy.kind]+"："+"New face. Please care me more.";		
				break;
			case 9:
				temps[0]=names[enemy.kind]+"："+"Policemen can’t arrest people randomly. I did nothing.";				
				break;
			}
			flagBytes[0]=0;
		}else
		{
			switch(Math.abs(random.nextInt()%10))
			{
			case 0:
				temps[0]=names[enemy.kind]+"："+"Want to challenge me singly. Try it now.";					
				break;
			case 1:
				temps[0]=names[enemy.kind]+"："+"It looks like I can’t flee away. Only do my best to conquer it!";
				break;
			case 2:
				temps[0]=names[enemy.kind]+"："+"Disrupt me to collect protection fees. Would like to be a hero?";		
				break;
			case 3:
				temps[0]=names[enemy.kind]+"："+"Don’t get in the way! I am searching the boss of XIAOMEI Shopping FASTFOOD to revenge.";
				break;
			case 4:
				temps[0]=names[enemy.kind]+"："+"Salty Fish faction is here. Guys don’t escape.";
					break;
			case 5:
			temps[0]=names[enemy.kind]+"："+"Rushing across the Red Light must be fined. I can’t afford it. Otherwise you put me into jail.";
				break;
			case 6:
				temps[0]=names[enemy.kind]+"："+"The policemen dare to come to The Gang of Salty Fish ’s territory? Kick out!";
				break;
			case 7:
				temps[0]=names[enemy.kind]+"："+"Littering you also bother about. Want to get in trouble?";
				break;
			case 8:
				temps[0]=names[enemy.kind]+"："+"I hear about that the salary of the policemen in rising. I must rob them of much money.";
				break;
			case 9:
				temps[0]=names[enemy.kind]+"："+"Newcomer. Give you some fearfulness to see.";		
				break;
			}
			flagBytes[0]=1;
		}
		return temps;
	}
	public static String[] bugLines()
	{
		return new String[]{
				"BUG: I am BUG. You dare to get in my way? What’s the matter with you?"
				,"Jackie Chan: tell me the kidnapping plan of your boss. Otherwise ..."
				,"BUG: I am waiting for you."
			};
		
	}
	public static String[] bugApologyLines()
	{
		return new String[]{
				"BUG: Officer. Please forgive me this time."
				,"Jackie Chan: Now you know to beg me. Why so rude just now?"
				,"BUG: The Gang of Salty Fish commands me do so that. I will not dare to do it any longer."
				,"Jackie Chan: Does BULL want to abduct? You are the partner."
				,"BUG: No. BULL only talked it over with BIG FAT and RANG."
				,"Jackie Chan: OK. I forgive you this time. If you come here next time. I won’t do so."
				,"BUG: you are so kind."
		};
	}
	
	public static String[] bigFatLines()
	{
		return new String[]{
				"BIG FAT: I am BIG FAT. Are you the newcomer?"
				,"Jackie Chan:Now you have heard about me. Why not surrender?"
				,"BIG FAT: Then you come to ask my fist."
			};
	}
	public static String[] stoutLines()
	{
		return new String[]{
				" Jackie Chan: When did the Salty Fish faction change as the Salty Meal faction? Why one weighter than one?。"
				,"STOUT: Nonsense."
				};
	}
	public static String[] rangLines()
	{
		return new String[]{
				"RANG: You are Jackie Chan. You really have some skills. You can find RANG."
				,"Jackie Chan: It looks like your heelers aren’t enough loyal."
				,"RANG: It is regrettable to disable you. Why not join us? Promote you be our third Leader."
				,"Jackie Chan: Take a look on that who is stronger."
				,"RANG: Whoosh."
		};
	}
	/**
	 * Works like pickPassersbyLine but with gang replies. A 5% roll reveals the boss and clears
	 * hidden and storyFlag, 25% gives an evasive reply, and 70% is hostile with flagBytes[0] set
	 * to 1.
	 */
	public static String[] pickGangLine(Random random, byte[] flagBytes, Game enemy)
	{
		String[] temps=new String[2];
		String[]names={"No","Jackie Chan","Hooligan","Cateran","The hooligan ringleader","Robber","Local ruffian","Local tyrant","Black dog","BUG","BIG FAT","STOUT","RANG","BULL"};
		switch(Math.abs(random.nextInt()%3))
		{
		default:
		break;
		case 0:
			temps[0]="Jackie Chan: where is your boss? Our officer invites him to have a tea.";				
		break;
		case 1:
			temps[0]="Jackie Chan: Take me to see your boss. Otherwise I will send you to the prison where you wait for your boss";				
		break;
		case 2:
			temps[0]="Jackie Chan: brother. I am a newcomer and want to give the time of day. Please show the way.";				
		break;
		}
		int roll=Math.abs(random.nextInt()%100);
		if(roll>=95)
		{
			temps[1]=names[enemy.kind]+"："+"Are you Jackie Chan? don't recognize me? I am Amey,assistant of the City Management Bureau of Salty Fish faction."+" My boss the guy who in the blue with blast haircut is。";
			hidden=false;
			storyFlag=0;
			flagBytes[0]=0;
		}else
		if(roll>=70)
		{
			switch(Math.abs(random.nextInt()%5))
			{
			case 0:
				temps[1]=names[enemy.kind]+"："+"I am looking for him. If you find him, don’t forget to notice me. ";
			break;
			case 1:
				temps[1]=names[enemy.kind]+"："+"Harrumph. Pretend to look for the old man, but want to catch me actually. You look me as a blockhead?";
			break;
			case 2:
				temps[1]=names[enemy.kind]+"："+"I am a newcomer. I know nothing.";
			break;
			case 3:
				temps[1]=names[enemy.kind]+"："+"Excuse me. I am a tourist. I know nothing.";
			break;
			case 4:
				temps[1]=names[enemy.kind]+"："+"I’m going to catch plane. Don’t get in my way.";
			break;
			}
			flagBytes[0]=0;
		}else
		{
			switch(Math.abs(random.nextInt()%4))
			{
			case 0:
				temps[1]=names[enemy.kind]+"："+"Flat. Our boss will open a new store soon. I am worrying about the gifts to him; you are the gift I am looking for";
			break;
			case 1:
				temps[1]=names[enemy.kind]+"："+"You dare to pursue my boss? Worry about yourself!";
			break;
			case 2:
				temps[1]=names[enemy.kind]+"："+"Try to find my boss? Conquer me first.";
			break;
			case 3:
				temps[1]=names[enemy.kind]+"："+"You are the policeman investigating on us stealthily! I am also searching for you.";
			break;
			}
			flagBytes[0]=1;
		}
		return temps;
	}
	public static String[] bullDuelLines()
	{
		return new String[]{
				"Kuang Long: You come finally."
				,"Jackie Chan: Excuse me. Let you wait for a long time."
				,"BULL: We make an end duel."
				,"Jackie Chan: All right."
			};		
	}
	public static String[] bigFatDefeatLines()
	{
		
		return new String[]{
				"BIG FAT: Today I failed, but it is an accident. You don’t be cock-a-hoop. You haven’t seen the genuine skills of the Gang of Salty Fish. Can you defeat me? No way."
				,"Jackie Chan: Oh. En? Now I do go to catch them. Let them accompany with you in jail."
			};
	}
	public static String[] rangTalkLines()
	{
		
		return new String[]{
				"Jackie Chan: Now which leader position do you plan to promote me to ?"
				,"RANG: I just came back from the hospital yesterday. You tease me. You aren’t a Babcock."
				,"Jackie Chan: HAHA.. Only get rid of harmful pests for the people."
				,"RANG: I have nothing to say. What’s a pity! It is too late when you know."
			};
	}
	public static String[] stoutTalkLines()
	{
		
		return new String[]{
				"Jackie Chan: Are you familiar with BIG FAT? All of them are waiting for your head in prison."
				,"STOUT: You are bad guy. Be against us is against yourself."
				,"Jackie Chan: What do you mean?"
				,"STOUT: I am going to your officer. See you later."
			};
	}
	public static String[] bullTalkLines()
	{
		
		return new String[]{
				" Jackie Chan: The story of Salty Fish faction should be ended today."		
				,"BULL: It is none of my business."
				,"Jackie Chan: OK. Now I will send you to the place that you should go."
				,"BULL: Hum; I have already taken the Miss Nancy of Tony’s Family to a secret place where I know only. How to deal with me? You know the right answer."
				,"Jackie Chan: What?"
			};
	}
	public static String[] graduationLines()
	{
		
		 return new String[]{
				"Jackie Chan: Finally graduated from the Police Academy. Today is my big day. It‘s my responsibility of warding the earth and safeguarding world peace. Ha!!"
				,"Sergeant: who is boasting of big words in my sites?"
				,"Jackie Chan: …officer…Fresh graduate of Police Academy Jackie Chan. Report to you!"
				,"Sergeant: Ah…really a fresh-baked bird. The first day on duty?"
				,"Jackie Chan: Yes Sir!"
				,"Sergeant: How about dispatching you to carry out a small task?"
				,"Jackie Chan: No problem. Sir!"
				,"Sergeant: Recently, the sinister gang here replaced their boss. Although we aren’t familiar with the fresh fellow, he seems to be up to trap. He asked his heeler to extort protection fee everywhere after few days he became the boss. An old man is his neighbor. He is our bearer too. He will meet us at this street today. Let you go."
				,"Jackie Chan: Yes Sir!"
				,"Sergeant: There are many hooligans at the street, and however you deal with them. If you need any equipment, then come to the police station. And the equipments are all good things, but if you have no money, you can’t get them. XIAOMEI FAST-FOOD is on our side. There is something useful you will need. Go to see by yourself. Understand?"
				,"Jackie Chan: Yes Sir!"
				,"Sergeant: The informer uncle’s address. Everyone there all knows him. You can ask people there at the street."
				,"Jackie Chan: Yes Sir! I will do it at once."
			};
	}
	public static String[] storyIntroLines()
	{
		return new String[]{
			"  Graduated from the Police Academy. Jackie Chan was sent to work in a small police office. He became the formal police."+
			" And begin his career in such a city. Facing Salty Fish faction."+			
			" Jackie Chan single-handed challenge them. 。"
			,"  Jackie Chan met a big case just when he was on duty. The blackguard head-BULL intent to kidnap hostage under duress. "+
			"To protect the social peace and getting rid of them, there will be a series tough and dangerous of investigations and succor actions. "
			,
			"  As the development of the case and the unclosing a series of inside story of a plot. There will appear a big evil plots.."+
			"How to uncover the black hole?"
		};
	}
	public static String[] girlWarningLines()
	{		
		return new String[]{
			"Little Girl: The city is too disordered. Don’t you have any idea of that?"
		};
	}
	public static String[] girlNightLines()
	{		
		return new String[]{
			"Little Girl: I heard about that The Gang of Salty Fish is going to do a big crime case. Now I am scared to go out at night."
		};
	}
	public static String[] girlBugLines()
	{		
		return new String[]{
			"Little Girl: Recently (Tian Ji) BUG of The Gang of Salty Fish starts with a clean slate and changes to be a good guy. It’s up to you."
		};
	}
	
	public static String[] girlSaferLines()
	{		
		return new String[]{
			"Little Girl: The city is much safer than before. I can go out freely again. You are an excellent policeman."
		};
	}
	
	public static String[] girlLookingLines()
	{		
		return new String[]{
			"Little Girl: I am still looking for you everywhere. You are on duty today? When you are free. Welcome to visit my home."
		};
	}
	public static String[] girlAbductLines()
	{		
		return new String[]{
			"Little Girl: I heard about that The Gang of Salty Fish is going to abduct me. You are here. I am not afraid of them."
		};
	}
	public static String[] helpLines()
	{
		return new String[]{
			"Help"
			," "
			,"Operation: "
			,"Keys 1   Open the goods bar"
			,"Keys 2   walk up"
			,"Keys 3   show individual actual status"
			,"Keys 4   walk left"
			,"Keys 5   choose current option"
			,"Keys 6   walk right"
			,"Keys 8   walk down"
			,"Left soft key    main menu confirm"
			,"Right soft key   return/exit"
			,""
			,""
			,""
		};
	}
	public static String[] aboutLines()
	{
		return new String[]{
			"ABOUT"
			,"                     "
			,"This Game is authorised to "
			,"publish by Sample Publisher"
			,"Entertainment Co."
			,"All legal rights reserved."
			,"Contacts:info."
			,"publisher@mail.example",
		};
		
	}
	
	public static String[] bullChallengeLines()
	{
		return new String[]{
				"BULL: I am a moneyed gangdom head. Anyone daredevil can come here for duel."
			};
		
	}
	public static String[] sergeantInformerLines()
	{
		return new String[]{
				"Sergeant: Jackie! How about you know about from the informer!"
				,"Jackie Chan: According to the informer’s information, recently The Gang of Salty Fish is going to abduct the Miss Nancy and her family. Maybe they are in action now."
				,"Sergeant: Oh. The news is very important. You have accomplished your former task very well."
				,"Jackie Chan: Thank you for your praise."
				,"Oh. Get alarms. BUG of The Gang of Salty Fish is harrying wildly on the street. Go there to teach him a lesson. And try to get some information about the kidnapping plan from his mouth."
				,"Ok. I want to do so."
			};
		
	}
	public static String[] bugTaskLines()
	{
		return new String[]{
				"Task: Find BUG. And Defeat him."
			};
	}
	public static String[] bigFatTaskLines()
	{
		return new String[]{
				"Task: Find BIG FAT. And arrest him."
			};
	}
	public static String[] stoutTaskLines()
	{
		return new String[]{
				"Task: Find STOUT. And arrest him."
			};
	}
	public static String[] rangTaskLines()
	{
		return new String[]{
				"Task: By asking about at street. Find RANG. And arrest him."
			};
	}
	public static String[] bullTaskLines()
	{
		return new String[]{
				"Task: Find BULL. And arrest him."
			};
	}
	public static String[] sergeantLastTimeLines()
	{
		return new String[]{
				"Sergeant: Last time. I didn’t get any useful clue."
				,"Jackie Chan: It looks that the big fish is still in the deep water. We only got several hooligans but didn’t get any valuable clues"
				,"Sergeant: that’s all right. Mow we only go into the interior. And BULL heard that we are tracing him about the kidnapping. He goes mad. Then we won’t be kind to him. You go to deal with BULL. If you finished the task. You aren’t the Police trainee any more. I’ll promote you to the Police Officer directly."
				,"There are three blocks to Bull’s home from here. BIG FAT,STOUT RANG, are his heelers. They are three capable persons. You conquer them by the way."
				,"Yes Sir!"
			};
	}
	public static String[] blockLines()
	{
		return new String[]{
				"Jackie Chan: Here is the next block. It looks that the hooligan here are stronger than before. Let you know me-Guardian of world peace."
			};
	}
	public static String[] rangAreaLines()
	{
		return new String[]{
				"Jackie Chan:Here is RANG’ s area (the second head of The Gang of Salty Fish). Let me deal with him first and warn against BULL with severity."
			};
	}
	 /**
	  * Restores the static player from the record store and creates the store if it is absent. The
	  * search loop below ends only by finding a record, which a positive record count ensures. Any
	  * exception is printed and the store closed; if it comes after the new Hero is assigned,
	  * player is left partly restored.
	  */
	 public static void loadGame() {
		      RecordStore r =null;
		    try {
		      r=RecordStore.openRecordStore("police", true);
		      if(r.getNumRecords()>0){
		      int recordId=0;
		      // skip ids without a record until the saved one is found
		      for(;;){
			 	        byte[] b=null;
				 	try{
				 		recordId++;
				 		b=r.getRecord(recordId);
				 		}
				 		catch(Exception e){
				 			continue;
				 			}
		      
		      ByteArrayInputStream bais = new ByteArrayInputStream(b);
		      DataInputStream dis = new DataInputStream(bais);
		      // The position arguments are fixed, so position is not restored. items[0] and
		      // items[9] keep the constructor's zeros because the record holds neither.
		      player=new Hero((short)(12*15+6),(short)(0 ),(short)0);
		      // Read order must match saveGame's write order exactly: four bytes, five shorts,
		      // fourteen item bytes, then chapter and storyFlag, 30 bytes in all.
		      player.level = dis.readByte();
		      player.levelExperience = (short)dis.readByte();
		      player.weaponSlot = dis.readByte();
		      player.armorSlot = dis.readByte();
		      player.money = dis.readShort();
		      player.attack = dis.readShort();
		      player.defence = dis.readShort();
		      player.health = dis.readShort();
		      player.maxHealth = dis.readShort();
		      player.items[1] = dis.readByte();
		      player.items[2] = dis.readByte();
		      player.items[3] = dis.readByte();
		      player.items[4] = dis.readByte();
		      player.items[5] = dis.readByte();
		      player.items[6] = dis.readByte();
		      player.items[7] = dis.readByte();
		      player.items[8] = dis.readByte();
		      player.items[10] = dis.readByte();
		      player.items[11] = dis.readByte();
		      player.items[12] = dis.readByte();
		      player.items[13] = dis.readByte();
		      player.items[14] = dis.readByte();
		      player.items[15] = dis.readByte();
		      chapter= dis.readByte();
			  storyFlag= dis.readByte();		      
		      r.closeRecordStore();
		      dis.close();
		      bais.close(); 
		      loadImages((byte)13,0);
		      return;
		      }
		      }
		      // Reached only when the store holds no records, in which case player is left
		      // unchanged.
		      r.closeRecordStore();
		    }
		    catch (Exception e) {
		      e.printStackTrace();
		      // r is still null if openRecordStore itself failed, and the nested catch swallows
		      // the resulting exception.
		      try { r.closeRecordStore(); } catch (Exception e2) {}
		    }
		  }
	 /**
	  * Buys one unit of item index when money covers its price. shopMessage becomes 3 on a
	  * purchase and 2 when money is short, and the frame delay is set in both cases. For example,
	  * money 100 buying item 13 at 60 leaves 40 and one more item 13.
	  */
	 public void buyItem(byte index)
    {
        // Price per item id 0..15; ids 0 and 9 cost nothing.
        short[] cost={0,100,300,500,700,150,300,500,700,0,500,700,1000,60,150,300};
        if(money>=cost[index])
        {
            items[index]++;
            money-=cost[index];
            shopMessage=3;
        }else
        {
            shopMessage=2;
        }
        GameCanvas.frameDelay=500;
    }

	 public void dropItem(byte n)
   {
       // Dropping works only when returnScreen is 2 and at least one unit is held; otherwise the
       // call does nothing.
       if((items[n]>0) && (returnScreen==2))
       {
           items[n]--;
       }
   }
   /**
    * Equips a weapon (1..8) or armor (10..12), or uses a healing item (13..15); nothing happens
    * when the count for n is zero. A level below the minimum sets shopMessage 5 and leaves slots
    * and counts unchanged, while a successful equip sets 4. The replaced item goes back into items
    * only if its id is in the matching range, so the starting slots 0 and 9 are not returned.
    */
   public void equipItem(byte n)
   {
       if(items[n]>0)
       {
           // Minimum level per id 0..12. For example, level 7 can equip weapon 2 (needs 5) but not
           // weapon 3 (needs 10); ids 13..15 never index this table.
           byte[] lv={0,0,5,10,20,0,5,10,20,0,0,10,20};
           if((n>=1)&&(n<=8))
           {
               if(level>=lv[n])
               {
                   if((weaponSlot>=1)&&(weaponSlot<=8))
                   {
                       items[weaponSlot]++;
                   }
                   weaponSlot=n;
                   shopMessage=4;
                   items[n]--;
               }else{
                   shopMessage=5;
               }
           }else
           if((n>=10) && (n<=12))
           {
               if(level>=lv[n])
               {
                   if((armorSlot>=10)&&(armorSlot<=12))
                   {
                       items[armorSlot]++;
                   }
                   armorSlot=n;
                   shopMessage=4;
                   items[n]--;
               }else{
                   shopMessage=5;
               }
           }else
           if(n<=13)
           {
               health+=50;
               if(health>this.maxHealth)
               {
                   health=maxHealth;
               }
               items[n]--;
           }else
           if(n<=14)
           {
               health+=100;
               if(health>this.maxHealth)
               {
                   health=maxHealth;
               }
               items[n]--;
           }else
           if(n<=15)
           {
               health=maxHealth;
               items[n]--;
           }
           // Runs for any attempt on a held item, including one refused for a low level.
           if(returnScreen==3)
           {
               menuCursor=1;
               screen=returnScreen;
           }
           GameCanvas.frameDelay=500;
       }
   }
	 /**
	  * Writes the static player, chapter and storyFlag as one 30-byte record in the layout
	  * loadGame reads. Before adding, it deletes the first existing record it finds, skipping
	  * deleted ids as loadGame does, so with one saved game the store again holds one record. On
	  * success screen becomes 23; on an exception the error is printed, the store closed and
	  * screen left unchanged.
	  */
	 public static void saveGame()
   {
	    String rname="police";
           RecordStore r=null;
       try
       {
           r=RecordStore.openRecordStore(rname, true);
	   if(r.getNumRecords()>0){//清除旧记录
		      int recordId=0;
		      for(;;){
			 	        byte[] b=null;
			 	try{
			 		recordId++;
			 		b=r.getRecord(recordId);
			 		}
			 		catch(Exception e){
			 			continue;
			 			}
			 		r.deleteRecord(recordId);
			 		break;
			 		}
			 		}
           ByteArrayOutputStream baos = new ByteArrayOutputStream();
           DataOutputStream dos = new DataOutputStream(baos);
           dos.writeByte(player.level);
           // Only the low byte of levelExperience is written, so values up to 127 read back
           // unchanged.
           dos.writeByte((byte)player.levelExperience);
           dos.writeByte(player.weaponSlot);
           dos.writeByte(player.armorSlot);
           dos.writeShort(player.money);
           dos.writeShort(player.attack);
           dos.writeShort(player.defence);
           dos.writeShort(player.health);
           dos.writeShort(player.maxHealth);
           dos.writeByte(player.items[1]);
           dos.writeByte(player.items[2]);
           dos.writeByte(player.items[3]);
           dos.writeByte(player.items[4]);
           dos.writeByte(player.items[5]);
           dos.writeByte(player.items[6]);
           dos.writeByte(player.items[7]);
           dos.writeByte(player.items[8]);
           dos.writeByte(player.items[10]);
           dos.writeByte(player.items[11]);
           dos.writeByte(player.items[12]);
           dos.writeByte(player.items[13]);
           dos.writeByte(player.items[14]);
           dos.writeByte(player.items[15]);
           dos.writeByte(chapter);
           dos.writeByte(storyFlag);
           byte[] b = baos.toByteArray();
           // The record store gives the new record a higher id than the deleted one, and loadGame
           // still finds it because it skips missing ids.
           r.addRecord(b, 0, b.length);
           r.closeRecordStore();
           dos.close();
           baos.close();
           screen=23;
       }
       catch (Exception e) {
           e.printStackTrace();
           try { r.closeRecordStore(); } catch (Exception e2) {}
       }
   }
  /**
   * Gains at most one level per call, and only with 100 or more experience below level 50. Each
   * level adds 1 attack, 1 defence and 2 to both maxHealth and health. levelExperience is not
   * changed here.
   */
  public void levelUp()
   {
       if((levelExperience>=100)&& (level<50))
       {
           level++;
           attack++;
           defence++;
           maxHealth+=2;
           health+=2;
       }
   }
	  /**
	   * Creates, realizes and prefetches one MIDI player per path, last index first, so playMusic
	   * can start it at once. The resource is looked up through a system class with an absolute
	   * path. An exception ends the loop, and players not yet created stay null.
	   */
	  public static void initMusic() {
		    try {
		      for (int n = musicPaths.length - 1; n >= 0; n--) {
		        InputStream in;
		        in=(java.util.Random.class).getResourceAsStream(musicPaths[n]);
		        musicPlayers[n]=Manager.createPlayer(in, "audio/midi");
		        musicPlayers[n].realize();
		        musicPlayers[n].prefetch();
		      }
		    }
		    catch (Exception e) {
		      e.printStackTrace();
		   }   
	  }
	  
	  /**
	   * Restarts track i with the given loop count. A started player is stopped first, which in
	   * MMAPI returns it to PREFETCHED, so the second check then passes. An index at or past the
	   * end, or a null player, returns early; a negative index throws
	   * ArrayIndexOutOfBoundsException, which the catch below handles.
	   */
	  public static void playMusic(int i, int loops) {
		  try {
			  if(i>=musicPaths.length){return;}
			  if(musicPlayers[i]==null){return;}
			  if(musicPlayers[i].getState()==Player.STARTED){musicPlayers[i].stop();}
			  if(musicPlayers[i].getState()==Player.PREFETCHED){
			  musicPlayers[i].setLoopCount(loops);
			  musicPlayers[i].start();}
		  } 
		  catch (Exception e) {
		  e.printStackTrace();
		  }
	  	}
		  /**
		   * Uses the same guards as playMusic. In MMAPI, calling stop on a player that is not
		   * started has no effect.
		   */
		  public static void stopMusic(int i) {
		  try {
			  if(i>=musicPaths.length){return;}
			  if(musicPlayers[i]==null){return;}
			  musicPlayers[i].stop();
		  } 
		  catch (Exception e) {
		  e.printStackTrace();
		  }
		  }  
}
