package com.talritia.vikings.google;

final class Entity   {
	public AnimatedSprite sprite;
	public int posx,posy, direction, action, doser,action_time,desty,type;
	private int destx;
	private int action_index;
	private int vx,vy;
	public boolean enabled,active;
	public byte anim_index;
	public byte anim_frame;
	private int[] action_list;
	private int anim_time; 
	public short health;
	public boolean alive,hitted;
	public static int RANGE_CLOSE,RANGE_CLOSE_ENEMY;
	public static short[][] TABLE_DATA;
	public static short HEALTH_BOSS_MAX;
	public static boolean player_rage_mode;
	public static int player_weapon,player_rage,player_weapon_time;
	public static int player_frame_last,player_seid_timer,player_damage,ARM_HEIGHT,SPEED_PLAYER,SPEED_ENEMY;
	public static Entity boss,player,boss_arm_left,boss_arm_right;
	public static int player_action_next;
	public static Entity[] item;
	private static Entity player_target;
	private static boolean player_frame_changed;
	public static Game game;
	public static boolean animation_on;
	public static final int ANIM_INDEX_GRABBED,ANIM_INDEX_GRABBED_HIT,ANIM_INDEX_GRABBED_HIT2;
	public static final int ANIM_INDEX_COMBO_2,ANIM_INDEX_COMBO_3,ANIM_INDEX_PICKUP,ANIM_INDEX_LEAP_OF_FAITH;
	private static final int RANGE_GET_ITEM;
	private static final int EFFECT_HERO_HIT_1,EFFECT_HERO_HIT_2,EFFECT_HERO_HIT_3;
	private static final int EFFECT_IMPACT_GROUND,EFFECT_HEAD_SMASH,EFFECT_LEG_SWEEPER;
	
	public final boolean is_ready_to_get_damage(){
		if ((player.action == 4 && action == 6) || 
			action == 7){ return false; } 
		if (type>=18){
			if (type==19){
				if ((action==2 || action==3)){ 
					if(MainCanvas.DEBUG_javo)System.out.println(" false. Its the snake and its Ramming the player."); 
					return false;}
			}
			if (action>=30 && action<=34){ return false; }
		}
		return !(action>=12 && action<=17 );
	}
	private final void ramm_hit_handle(int dt){
		vx  = ((direction==1)?-SPEED_ENEMY:SPEED_ENEMY)*dt << 2;
		posx+=vx;
		if (anim_ended()){
			if (type==0){
				idle_set();	
			} else {
				behaviour_next();
			}//end if
		}//end if
	}//end
	private final void player_process(int dt){
		// Determine if frame animation changed
		if (player_frame_last!=anim_frame){
			player_frame_changed=true;
			player_frame_last=anim_frame;
		}else {
			player_frame_changed=false;
		}// end if
		switch(action){
		// Dying actions only advance the death and the animation; timers, movement, collision and
		// rage are all skipped.
		case 12:
		case 16:
			dead_process(dt);
			anim_process(dt);
			return;
		}//end switch
		if (doser>=0){
			doser-=dt;
			// While the invulnerability timer doser runs, enabled toggles with the low 8 bits of
			// the clock, which makes the sprite blink.
			enabled=((game.currentTimeMillis & 255)>100);
		} else {
			this.enabled=true;
		}
		action_time-=dt;		
		switch(action){
			case 13:
				knock_back_handle(dt);
				break;	
			case 25: {
				// destx and desty are held in whole pixels while posx and posy are fixed point
				// shifted by 10, so the position is shifted down before subtracting. Example: posx
				// 102400 is pixel 100.
				int[] o = MainCanvas.vector_scale( (this.destx-(this.posx>>10)) , (this.desty - (posy>>10)) , dt*SPEED_PLAYER);
				vx=o[0]>>10;
				vy=o[1]>>10;
				// Stop walking to the tap target once both axes are within 20 pixels, so rounding
				// in the scaled step can't make the player overshoot and circle the point.
				if (Math.abs((this.destx-(this.posx>>10)))<20 && Math.abs((this.desty - (posy>>10)))<20 ) {
					idle_set();
					break;
				}//end if
			}
			// Falls through into walking
			case 1:
				// In the demo (animation_on) a 2050 entry in the behaviour list makes the player
				// walk toward player_target instead of following input.
				if ((!MainCanvas.LOWEND) && (animation_on) && (action_list[action_index] == 2050) ){
					// Walk toward the targeted enemy
					if (withing_range(player_target, RANGE_CLOSE)){
						idle_set();
					} else {
						// The x difference is shifted by 11 rather than 10, so it counts half as
						// much as y when the approach direction is chosen.
						int[] o = MainCanvas.vector_scale( (player_target.posx-posx) >>11 , (player_target.posy - posy)>>10 , dt*SPEED_PLAYER);
						this.vx=o[0]>>10;
						this.vy=o[1]>>10;
					}//end if
				}//end if
				
				if (vx==0 && vy==0){
					idle_set();
					break;
				}//end if
				posx+=vx;
				posy+=vy;
				//
				int temp_direction;
				if (vx < 0){
					temp_direction = 1;
				} else 	if (vx > 0){
					temp_direction = 0;
				} else {
					temp_direction = direction;
				}
				// The walk animation restarts only when the facing changes or another animation is
				// showing, so it is not reset every tick.
				if (direction!=temp_direction || anim_index != 1){
					anim_set(1);
				}
				direction=temp_direction;
				game.area_check();
				break;
			case 3:
				vx = ((direction==1)?-SPEED_ENEMY:SPEED_ENEMY)*(dt*3);
				posx+=vx;
				game.area_check();
				// The scripted dash ends once posx reaches destx; key_buffer is cleared so no
				// input queued during it carries over.
				if (animation_on && posx>=destx){
					action=0;
					hitted=false;
					Game.key_buffer=0;
				}//end if
				break;
			case 7:
				if (anim_ended()){
					idle_set();
				}//end if
				break;
			case 17:
			case 27:
				break;
				
			case 8:
				player_seid_timer-=dt;
				// The ground impact is dropped facing both ways at frame 6 of the leap animation.
				if (action == 8 && anim_index == ANIM_INDEX_LEAP_OF_FAITH && 
				   (player_frame_changed && anim_frame == 6)){
					effect_drop(EFFECT_IMPACT_GROUND, posx,posy,1);		
					effect_drop(EFFECT_IMPACT_GROUND, posx,posy,0);		
				}//end if
				if (player_seid_timer<=0 ){
					this.hitted=true;
				}//end if
				break;
			case 4:
				ramm_hit_handle(dt);				
				game.area_check();
				break;
			case 9:
				// Items are checked only at frame 2 of the pickup animation, and only the first
				// enabled item in range is taken.
				if (anim_frame==2){						
					// Now check if the player is in pick-up range.
					for (int i=0; i<item.length; i++){
						if (item[i].enabled){
						 if (withing_range(item[i], RANGE_GET_ITEM)){
							item_pickup(i);
							break;
						 }// end if
						}//end if
					}//end for
				}//end if
				if (anim_ended()){
					idle_set();
				}//end if
				break;
			case 18:
			case 19:
			case 20:
			case 21:
				// Grab combo
				if (!MainCanvas.LOWEND){
					player_action_next=-1;
					boolean ended = anim_ended();
					if (player_target!=null){
						if (player_target.action!=17 && player_target.action!=13 
								&& Math.abs(player_target.posx-posx) > RANGE_CLOSE>>1){
							posx+=((direction==1)?-SPEED_PLAYER:SPEED_PLAYER)*dt;
						}//end if
						switch (anim_index){
							case 8:
								if (player_target.action!=17){
									// Frame 2 of the grab animation seizes the target: it is
									// turned to face the player, stopped, and both timers are
									// refreshed to 1000 ms.
									if (anim_frame==2 && !ended){
										player_target.anim_set(ANIM_INDEX_GRABBED);
										player_target.action=17;
										player_target.action_time=1000;
										player_target.hitted=false;
										player_target.direction=(direction==0)?1:0;
										player_target.vy=0;
										player_target.vx=0;
										action_time=1000;
										action=18;
									}//end if
									break;
								}//end if
								if (ended && (Game.key_buffer & 0xf)!=0){
									anim_set(22);
								}//end if
								break;
							case 14:
								if (ended){
									// hitted on the target keeps each grab punch to one damage
									// roll per animation; it is cleared again when the combo moves
									// on.
									if (!player_target.hitted){
										hitted=false;
										player_target.get_damage(player_damage, this);
										player_target.hitted=true;
										MainCanvas.snd_play((anim_index<ANIM_INDEX_GRABBED_HIT)?R.raw.punch1:R.raw.punch2,false);
										player_target.anim_set((anim_index<ANIM_INDEX_GRABBED_HIT)?ANIM_INDEX_GRABBED_HIT:ANIM_INDEX_GRABBED_HIT2);
										player_target.action=17;
										player_target.action_time=1000;
									}//end if
									break;
								}//end if
								action_time=1000;
								break;
							case 15:
								if (anim_frame==1 && player_frame_changed){
									player_target.knock_back();
								}//end if
								if (ended){
									action_time=0;
									player_target=null;
								}//end if
								break;
							case 22:
								// Carry the grabbed enemy
								if (vx==0 && vy==0){
									// Standing still while carrying drops back to the last frame
									// of the grab animation and keeps the enemy held.
									anim_index=8;
									anim_time=sprite.anim_duration[8];
									anim_frame=(byte)(sprite.frame_count[8]-1);
									break;
								}//end if
								posx+=vx;
								posy+=vy;
								// The carried enemy stays half of RANGE_CLOSE in front of the
								// player.
								player_target.posx=posx+((direction==0)?RANGE_CLOSE>>1:-RANGE_CLOSE>>1);
								player_target.posy=posy;
								player_target.action_time=1000;
								action_time=1000;
								break;
						}//end switch
						// Bit 0x10 of key_buffer is consumed here. Actions 19 and 20 punch with
						// TABLE_DATA[4][3]; any other next action throws with TABLE_DATA[4][5].
						// Both get a 1.5x boost.
						if (((Game.key_buffer & 0x10)!=0 || animation_on) && ended && anim_index!=15){
							Game.key_buffer&= ~0x10;
							action++;
							player_target.hitted=false;
							action_time=1000;
							if (action!=20 && action!=19){
								MainCanvas.snd_play(R.raw.punch2,false);
								anim_set(15);
								player_damage = Entity.TABLE_DATA[4][5]*3/2;
							} else {
								anim_set(14);
								MainCanvas.snd_play(R.raw.punch1,false);
								player_damage = Entity.TABLE_DATA[4][3]*3/2;
							}//end if
						}//end if
					} else if (ended){
						idle_set();
					}//end if
					if (action_time<=0){
						idle_set();
					}//end if
				}//end if
				break;
			default:
				// Actions 36 to 41 are the sword combo. The hit effect is dropped once per
				// animation at its hit frame, and hitted keeps it from repeating.
				if (action >= 36 && action <= 41){					
					if (player_frame_changed && !hitted){
						switch (action){
							case 36:
							case 39:
								if (anim_frame==1 ){
									if (action == 39){
										effect_drop(EFFECT_LEG_SWEEPER, posx,posy, direction);
									} else if (action != 40){
										effect_drop((action==36?EFFECT_HERO_HIT_1:(action==37?EFFECT_HERO_HIT_2:EFFECT_HERO_HIT_3)), posx,posy, direction);
									}
									hitted=true;
								}//end if
								break;
							default:		
								if (action!=41 && anim_frame==2 ){										
									effect_drop((action==40?EFFECT_HEAD_SMASH:EFFECT_HERO_HIT_3), posx,posy, direction);
									hitted=true;
								}//end if
								break;
						}// end switch											
					} else {					
						if (action != 41){
							hitted=false;
						}
					}// end if
				
					if (anim_ended() ){ // <--- stvari, ki se zgodijo ob end-u.
						if (action == 41){
							behaviour_animation_set(10);
						}else if (player_action_next == 18){
							behaviour_animation_set(18);
						} else {						
							// A queued attack key only chains up to action 38. The new damage is
							// looked up by the combo step, action minus 36, and boosted 1.5x.
							if (!animation_on && (Game.key_buffer & 0x10)!= 0 && 
							     action<38){ 
								action++; 
								// Set new damage							
								player_damage = Entity.TABLE_DATA[4][action-36]*3/2;
								
								if (action==37 ){
									MainCanvas.snd_play(R.raw.sword2,false);
									anim_set(ANIM_INDEX_COMBO_2);
								} else {
									anim_set(ANIM_INDEX_COMBO_3);
									MainCanvas.snd_play(R.raw.sword3,false);
								}// end if
								if (action!=40){
								effect_drop((action==37)?EFFECT_HERO_HIT_2:EFFECT_HERO_HIT_3,posx,posy, direction);
								}//end if
							} else idle_set();					
						}// end if				
						// These masks clear bits 0x10 and 0x20, and every bit above 23, of
						// key_buffer.
						Game.key_buffer&= 0xffffef;
						Game.key_buffer&= 0xffffdf;
					}//end if
				} else if (action!=0  && (action_time<=0 || anim_ended())) {
					idle_set();
				}// end if
				break;				
		}//end switch		
		collision_check(Entity.SPEED_PLAYER*dt);
		
		
		anim_process(dt);
		if (MainCanvas.LOWEND || player.health <= 0){
			return;
		}// end if
		//
		if (Entity.player_rage_mode){
		  // Rage drains at half the elapsed time; filling it to 20000 starts berserk mode.
		  player_rage-=(dt>>1);
		  // Turn off
		  if (player_rage<=0){
			game.set_state(13, 14);			
			Entity.player_rage_mode=false;
		  }// end if
		} else
		if (player_rage>=20000){
	  	MainCanvas.snd_play(R.raw.berserk,false);
	   	game.set_state(13, 15);
	  	Entity.player_rage_mode=true;
	  	// The aura effect is dropped only on LOWEND, but LOWEND already returned above, so this
	  	// branch never runs here.
	  	if (MainCanvas.LOWEND){	if (MainCanvas.DEBUG_javo) System.out.println("DROPPING AURA EFFECT!!!");
	  		effect_drop(23, posx,posy,direction);	}
	  	}			
	  // Process seid
	  if (player_weapon_time>0){
		  player_weapon_time-=dt;
		  // Check if time expired. 
		  if (player_weapon_time<=0){
			  // Reset weapon
			  Entity.player_weapon = 0;		
			  // When the weapon runs out, the pickup animation and its state change are skipped
			  // during rage.
			  if (!player_rage_mode){
			   player.anim_set(Entity.ANIM_INDEX_PICKUP);
			   game.set_state(17, 16);
			  }// end if
		  }//end if
	  }//end if
	}//end
	
	public static void boss_init(){
		if (MainCanvas.DEBUG_javo)System.out.println("boss_init...(is there a boss instance to play with? "+(Entity.boss!=null)+')');
		Entity b = Entity.boss;
		b.sprite=game.sprite_boss;
		switch(b.type){
		case 18: 
			if (MainCanvas.DEBUG_javo)System.out.println("Its Surtur.");
			b.action_list= new int[]{
					2054,23,(MainCanvas.LOWEND?89:92)+2059,26,22,
					2055,2708,2058,2831,22,
					29,22,26,2567,2834,
					26,2052,2569,29,2568,
					(MainCanvas.LOWEND?90:93)+2059,12};
			
			break;
		case 19:
			if (MainCanvas.DEBUG_javo)System.out.println("Its the snake.");
			b.action_list= new int[]{
				2054,2822,3,3,
				23,22,
				2159,2836,
				2053,2055,
				2715,2058,2836,28,22,
				2053,3,23,
				2053,2573,2839,28,2573,3,3,
				2053,2573,2160,12
			};			
			SpriteGL s = b.sprite.img.WholeSprite.get(3);
			// doser is set from three sprite widths shifted into fixed point.
			b.doser=s.getWidth();
			b.doser*=3;
			b.doser <<=10;
			// Left
			game.sector_limit_left=game.camera_posx;
			// Right;
			game.sector_limit_right=game.camera_posx+MainCanvas.game_width;
			break;
		case 20:
			if (MainCanvas.DEBUG_javo)System.out.println("Its Garm.");
			b.action_list= new int[]{
				2054,23,2164,26,34,2055,2058,2832,14,22,
				2052,23,26,3,2568,2836,2052,23,3,2568,34,14,2570
			};
			break;
		case 21:
			if (MainCanvas.DEBUG_javo)System.out.println("Its Volspa.");			
			int[] samo_za_vse_skupaj = new int[]{
					2054,32,2055,2705,2058,
					22,28,30,35,22,
					22,33,30,35,22,22,2566,12};
			Entity arm;
			if (MainCanvas.DEBUG_javo)System.out.println("Setting left arm reference");
			// Both arms must exist before either is initialised, and boss_arm_init reads
			// boss.posx.
			arm =b.summon_creature(22);
			arm.direction=0;
			Entity.boss_arm_left=arm;
			//
			if (MainCanvas.DEBUG_javo)System.out.println("Setting right arm reference");
			arm =b.summon_creature(22);
			arm.direction=1;
			Entity.boss_arm_right=arm;
			boss_arm_right.boss_arm_init();
			boss_arm_left.boss_arm_init();			
			b.action_list=samo_za_vse_skupaj;
			b.posy=-10;
			b.posx=(game.camera_posx+MainCanvas.game_width_half )<<10;
			System.out.println("AZA boss_arm_right "+Entity.boss_arm_right.posx+" "+Entity.boss_arm_right.posy+" "+b.posx);
			if (MainCanvas.DEBUG_javo)System.out.println("VOLSPA postition = ("+(b.posx>>10)+","+(b.posy>>10)+")");			
			// Left
			game.sector_limit_left=game.camera_posx;
			// Right;
			game.sector_limit_right=game.camera_posx+MainCanvas.game_width;
			break;			
		}//end switch
		// Base boss health rises by 100 for each type above 18. Example: type 20 starts at 700,
		// which becomes 420 on LOWEND.
		Entity.HEALTH_BOSS_MAX=(short)(100*(b.type-18) +500);
		if (!MainCanvas.LOWEND){
			if (b.type==19){
				Entity.HEALTH_BOSS_MAX>>=1;
			}//end if	
		}
		game.sprites[b.type]=b.sprite;
		b.alive=true;
		if (MainCanvas.LOWEND){ Entity.HEALTH_BOSS_MAX=(short)((Entity.HEALTH_BOSS_MAX*6)/10); }
		b.health = Entity.HEALTH_BOSS_MAX;
		b.face_player();
		b.behaviour_restart();
													
	}//end 
	
	
	// MINIBOSS 'ARM OF ICE AND SHAME'
	private final void boss_arm_init(){
		if (MainCanvas.LOWEND){ return; }
		sprite=Entity.boss.sprite;
		// The arm starts one tile to the side it faces, converted to fixed point.
		posx=Entity.boss.posx+((((direction==1)?(int)Game.TILE_SIZE:-Game.TILE_SIZE)<<10));
		posy=Game.PLAYABLE_AREA_SHIFTED>>1;
		desty=Entity.ARM_HEIGHT;
		anim_set(9);
		this.action=32;
		alive=true;
		this.enabled=true;
		type=22;
	}//end 
	//
	public final void boss_arm_process(int dt, int vel){
		if (MainCanvas.LOWEND){ return; }
		final int player_dir = (Entity.player.posx<posx?1:0);
		final int restart_position = Entity.boss.posx+( (  ((direction==0)? -Game.TILE_SIZE: (int)Game.TILE_SIZE )       <<10)       );
		final int player_relative_position = (Entity.player.posx>>10)-(game.camera_posx + MainCanvas.game_width_half);// <-- Player relative to the screen centre.
		// The arms freeze while the player is in action 8.
		if (Entity.player.action == 8){ return; }
		action_time-=dt;
		vx=0;
		vy=0;
		switch(action){
		case 0:   {
										int borderline =(Game.TILE_SIZE_HALF);
										// The arm can only be hit while it is lowered to half a
										// tile or less.
										if (desty <= borderline && Entity.player.action != 8 && gets_hit(player_dir)){
											if (action == 2052){ break; }
											action = 14;
											action_time=0;
											anim_set(10);
										}
										if (action_time<=0){
											if (action != 14){
												action = 33;	
											}
											action_time=1000;
											MainCanvas.cuadratic_set(2000,Entity.ARM_HEIGHT);
											desty=0;
										}//end if
									}
									break;										
		case 1:
		case 30:	
										if (action == 30){
											// The arm chases only while the player is on its half
											// of the screen; otherwise it pulls back toward its
											// rest point.
											if ((direction==1)?(player_relative_position>0):(player_relative_position<=0) ){												
												int[] d = MainCanvas.vector_scale( (Entity.player.posx-posx)>>10 , (Entity.player.posy -posy)>>10 , SPEED_ENEMY );
												vx=((d[0] >> 10)*dt );
												// Vertical chase speed is half of horizontal.
												vy= ((d[1]>>11) *dt );												
											} else {
												// Pull-BACK
												int[] d = MainCanvas.vector_scale(((restart_position)-posx)>>10,( (Game.PLAYABLE_AREA>>1)-(posy>>10))+((game.currentTimeMillis & 2047)>>-52),(vel>>2));
												vx+=d[0]>>10;
												vy+=d[1]>>10;
											}// end if
										} else {
											vy = ((game.currentTimeMillis & 4095)-2048>0?vel:((Entity.player.posy-posy<0)?-vel:0))>>1;
											vx = ((game.currentTimeMillis & 2047)-1024 > 0)?vel:-vel;
										}//end if
										break;
										// A hit arm gets a small random horizontal offset (destx),
										// then falls through to rise like action 33.
										case 14				: destx=(game.currentTimeMillis &7 )-4;
										case 33	:   // <-- Fist raising in cuadratic mechanics.
																 desty=MainCanvas.cuadratic(-action_time);
																 if (action_time<=0){
																	desty=Entity.ARM_HEIGHT;
																	action=1;
																 }//end if
																 break;
										case 35:
																 desty = Entity.ARM_HEIGHT - MainCanvas.cuadratic(-action_time);
																 // The slam does damage only near the ground and
																 // within half of the enemy close range.
																 boolean player_hit = desty <= Game.TILE_SIZE_HALF 
										&& withing_range(Entity.player,RANGE_CLOSE_ENEMY>>1);				 
																 if (player_hit){
																		Entity.player.get_damage(100,Entity.boss);
																		Entity.player.knock_back();												
																 } // end if													
																 
																 if (desty<=0){
																	 desty=0;
																	 effect_drop(EFFECT_IMPACT_GROUND,posx,posy,direction);
																	 effect_drop(EFFECT_IMPACT_GROUND,posx,posy,direction^1);
																	 action=0;
																	 action_time=2000;
																 }//end if
																 break;						
		case 2052:
																 vx=((direction==1?vel:-vel)<<1);
																 vy=0;
																 desty-=(vel>>10)>>2;
																 // A thrown arm is disabled once it is half a tile
																 // past either sector limit.
																 if ((posx)>>10<(game.sector_limit_left-Game.TILE_SIZE_HALF) || (posx)>>10>(game.sector_limit_right+Game.TILE_SIZE_HALF)){
																	 enabled=false;
																 	active=false;
																 	alive=false;
																 }				
																 break;
		case 2053:  {												
											int[] result=MainCanvas.vector_scale( ((restart_position)-posx)>>10,((Game.PLAYABLE_AREA_SHIFTED>>1)-posy)>>10,vel);
											vx = (result[0]>>10) ;
											vy = (result[1]>>10) ;
					}						
							break;
		}// end switch
		if (desty<=0){ 
			desty=0;
		}//endif
		posx+=vx;
		posy+=vy;
		// Level borders.
		if (posy<0){
			posy = 0;
		}else if (posy>Game.PLAYABLE_AREA_SHIFTED){
			posy = Game.PLAYABLE_AREA_SHIFTED;
		}//end if		
		if (anim_ended()){ anim_set(7); }
	}//end 
	
	
	
	
	
	}
